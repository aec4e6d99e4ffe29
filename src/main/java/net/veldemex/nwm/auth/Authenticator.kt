/*
 * Keeps an in-memory anonymous user record and a list of device records, edits them, and saves
 * them to or restores them from a Bundle or SharedPreferences. Every edit replaces
 * anonymousUserInfo with a new UserInfo instead of changing it in place, and keeps its list of
 * device ids in step with deviceInfoList. The edit methods report through a completion callback
 * that they call before returning. setDeviceName is the only one that can report false, when the
 * id is unknown. When a Bundle is passed to the constructor, state is restored from it at once.
 */
package net.veldemex.nwm.auth

import android.content.SharedPreferences
import android.os.Bundle

import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.data.DeviceInfo
import net.veldemex.nwm.data.DeviceInfoID
import net.veldemex.nwm.data.UserInfo

class Authenticator(private val mainActivity: MainActivity, private val bundle: Bundle?) {

	/**
	 * Starts with an empty nickname and empty lists until a load replaces it.
	 */
	private var anonymousUserInfo: UserInfo = UserInfo("", emptyList(), emptyList(), emptyList())
	private var deviceInfoList = mutableListOf<DeviceInfo>()

	init {
		if (bundle != null) {
			loadFromBundle(bundle)
		}
	}

	fun getUserInfo(): UserInfo {
		return anonymousUserInfo
	}

	fun getDeviceName(deviceInfoId: DeviceInfoID): String? {
		return deviceInfoList.firstOrNull { deviceInfo -> deviceInfo.deviceInfoId == deviceInfoId }?.deviceNickname
	}

	/**
	 * Builds a copy with only the nickname changed and passes it to updateDeviceInfo, so a renamed
	 * device also moves to the front of the list.
	 */
	fun setDeviceName(deviceInfoId: DeviceInfoID, deviceName: String, completed: (Boolean) -> Unit) {
		val deviceInfo = deviceInfoList.firstOrNull { deviceInfo -> deviceInfo.deviceInfoId == deviceInfoId }
		if (deviceInfo == null) {
			completed(false)
		} else {
			updateDeviceInfo(DeviceInfo(deviceInfo.deviceInfoId, deviceName, deviceInfo.shop, deviceInfo.purchaseDate, deviceInfo.pairingDate, deviceInfo.warranty), completed)
		}
	}

	fun addReadNewsId(newsId: Int, completed: (Boolean) -> Unit) {
		// A news id that is already present still reports success, so the list never holds
		// duplicates.
		if (anonymousUserInfo.newsList.contains(newsId)) {
			completed(true)
		} else {
			anonymousUserInfo = UserInfo(
					anonymousUserInfo.userNickname,
					anonymousUserInfo.tutorialList,
					anonymousUserInfo.newsList.toMutableList().also { newsList -> newsList.add(newsId) },
					anonymousUserInfo.deviceInfoIdList)
			completed(true)
		}
	}

	/**
	 * Drops any record with the same id, then inserts the new one at index 0. For example,
	 * updating B in [A, B] gives [B', A]. The id is put at the front of the user's id list only if
	 * it is absent, so repeated updates keep one entry.
	 */
	fun updateDeviceInfo(deviceInfo: DeviceInfo, completed: (Boolean) -> Unit) {
		deviceInfoList.removeIf { other -> other.deviceInfoId == deviceInfo.deviceInfoId }
		deviceInfoList.add(0, deviceInfo)
		if (anonymousUserInfo.deviceInfoIdList.find { id -> id == deviceInfo.deviceInfoId } == null) {
			anonymousUserInfo = UserInfo(
					anonymousUserInfo.userNickname,
					anonymousUserInfo.tutorialList,
					anonymousUserInfo.newsList,
					anonymousUserInfo.deviceInfoIdList.toMutableList().also { deviceInfoIdList -> deviceInfoIdList.add(0, deviceInfo.deviceInfoId) })
		}
		completed(true)
	}

	/**
	 * Reports true even when the id was not known.
	 */
	fun deleteDeviceInfo(deviceInfoId: DeviceInfoID, completed: (Boolean) -> Unit) {
		deviceInfoList.removeIf { other -> other.deviceInfoId == deviceInfoId }
		if (anonymousUserInfo.deviceInfoIdList.find { id -> id == deviceInfoId } != null) {
			anonymousUserInfo = UserInfo(
					anonymousUserInfo.userNickname,
					anonymousUserInfo.tutorialList,
					anonymousUserInfo.newsList,
					anonymousUserInfo.deviceInfoIdList.toMutableList().also { deviceInfoIdList -> deviceInfoIdList.removeIf { id -> id == deviceInfoId } })
		}
		completed(true)
	}

	fun saveToBundle(bundle: Bundle) {
		anonymousUserInfo.saveToBundle(bundle, false)
		deviceInfoList.forEach { deviceInfo -> deviceInfo.saveToBundle(bundle) }
	}

	fun saveToPreferences(prefs: SharedPreferences) {
		anonymousUserInfo.saveToPreferences(prefs, false)
		deviceInfoList.forEach { deviceInfo -> deviceInfo.saveToPreferences(prefs) }
	}

	/**
	 * Clears the list first so records from earlier state don't survive. The ids to load come from
	 * the Bundle itself.
	 */
	fun loadFromBundle(bundle: Bundle) {
		anonymousUserInfo = UserInfo.loadFromBundle(bundle, false)
		deviceInfoList.clear()
		DeviceInfoID.extractSetFromBundle(bundle).forEach { deviceInfoId -> deviceInfoList.add(DeviceInfo.loadFromBundle(bundle, deviceInfoId)) }
	}

	fun loadFromPreferences(prefs: SharedPreferences) {
		anonymousUserInfo = UserInfo.loadFromPreferences(prefs, false)
		deviceInfoList.clear()
		DeviceInfoID.extractSetFromPreferences(prefs).forEach { deviceInfoId -> deviceInfoList.add(DeviceInfo.loadFromPreferences(prefs, deviceInfoId)) }
	}

	companion object {
		const val CTAG = "Authenticator"
	}

}
