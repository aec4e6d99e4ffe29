/*
 * Holds a user's nickname, tutorial entries, news ids and device ids, built from a server JSON
 * object by parse and stored in a Bundle or SharedPreferences. Every save, load and remove picks a
 * key prefix from the signedIn flag, so the signed-in and anonymous copies live side by side in
 * one store. Loading must use the same flag as saving to find the data. Each list is stored in its
 * own format per store, and on parse or load any entry that fails is dropped silently rather than
 * failing the whole object.
 */
package net.veldemex.nwm.data

import android.content.SharedPreferences
import android.os.Bundle
import net.veldemex.nwm.util.getOptionalString
import net.veldemex.nwm.util.parseStringList
import net.veldemex.nwm.util.quoteString
import org.json.JSONObject

data class UserInfo(
  val userNickname: String,
  val tutorialList: List<TutorialInfo>,
  val newsList: List<Int>,
  val deviceInfoIdList: List<DeviceInfoID>) {
  ////////////////////////////////////////////////////////////////////////////////
  fun saveToBundle(bundle: Bundle, signedIn: Boolean) {
    // With signedIn true the nickname key is "signedin_user_nickname"; with false it is
    // "anonymous_user_nickname".
    val prefixString = if (signedIn) KEY_SIGNEDIN_PREFIX else KEY_ANONYMOUS_PREFIX
    bundle.putString(prefixString + KEY_USER_NICKNAME, this.userNickname)
    // Each tutorial is stored as its toString text, and loadFromBundle passes that text to
    // TutorialInfo.parse, so entries it cannot parse back are lost.
    bundle.putStringArray(prefixString + KEY_TUTORIAL_LIST, this.tutorialList.map { it.toString() }.toTypedArray())
    bundle.putIntArray(prefixString + KEY_NEWS_LIST, this.newsList.toIntArray())
    bundle.putStringArray(prefixString + KEY_DEVICE_INFO_ID_LIST, this.deviceInfoIdList.map { it.toString() }.toTypedArray())
  }
  ////////////////////////////////////////////////////////////////////////////////
  fun saveToPreferences(prefs: SharedPreferences, signedIn: Boolean) {
    val prefixString = if (signedIn) KEY_SIGNEDIN_PREFIX else KEY_ANONYMOUS_PREFIX
    val editor = prefs.edit()
    editor.putString(prefixString + KEY_USER_NICKNAME, this.userNickname)
    // A string set keeps no order and merges equal strings, so tutorials read back by
    // loadFromPreferences may come in a different order and without duplicates.
    editor.putStringSet(prefixString + KEY_TUTORIAL_LIST, this.tutorialList.map { it.toString() }.toSet())
    // The ids are joined with commas, so [3, 7] is stored as "3,7" and an empty list as "".
    editor.putString(prefixString + KEY_NEWS_LIST, this.newsList.joinToString(",") { it.toString() })
    // Each id string goes through quoteString, and loadFromPreferences reads the joined text back
    // with parseStringList.
    editor.putString(prefixString + KEY_DEVICE_INFO_ID_LIST, this.deviceInfoIdList.joinToString(",") { quoteString(it.toString()) })
    // apply updates the in-memory preferences at once and writes them to disk in the background.
    editor.apply()
  }
  ////////////////////////////////////////////////////////////////////////////////
  companion object {
    const val KEY_SIGNEDIN_PREFIX = "signedin_"
    const val KEY_ANONYMOUS_PREFIX = "anonymous_"
    const val KEY_USER_NICKNAME = "user_nickname"
    const val KEY_TUTORIAL_LIST = "tutorial_list"
    const val KEY_NEWS_LIST = "news_list"
    const val KEY_DEVICE_INFO_ID_LIST = "device_info_id_list"
    ////////////////////////////////////////////////////////////////////////////////
    fun parse(jsonObject: JSONObject): Pair<UserInfo, List<DeviceInfo>> {
      // A missing nickname becomes an empty string.
      val userNickname = getOptionalString(jsonObject, "user_nickname") ?: ""
      val tutorialList = mutableListOf<TutorialInfo>()
      // getJSONArray throws if the "tutorial" key is missing, and that error leaves parse. Only
      // failures on single elements are caught below.
      val tutorialListJsonArray = jsonObject.getJSONArray("tutorial")
      for (i in 0 until tutorialListJsonArray.length()) {
        try {
          val tutorialJsonArray = tutorialListJsonArray.getJSONArray(i)
          tutorialList.add(TutorialInfo.parse(tutorialJsonArray))
        } catch (_: Exception) {
        }
      }
      val newsList = mutableListOf<Int>()
      val newsListJsonArray = jsonObject.getJSONArray("news")
      for (i in 0 until newsListJsonArray.length()) {
        try {
          newsList.add(newsListJsonArray.getInt(i))
        } catch (_: Exception) {
        }
      }
      // An id is added only after DeviceInfo.parse succeeds for that element, so the id list and
      // the DeviceInfo list stay the same length and in the same order.
      val deviceInfoIdList = mutableListOf<DeviceInfoID>()
      val deviceInfoList = mutableListOf<DeviceInfo>()
      val deviceListJsonArray = jsonObject.getJSONArray("device_list")
      for (i in 0 until deviceListJsonArray.length()) {
        try {
          val deviceObj = deviceListJsonArray.getJSONObject(i)
          val deviceInfo = DeviceInfo.parse(deviceObj)
          deviceInfoIdList.add(deviceInfo.deviceInfoId)
          deviceInfoList.add(deviceInfo)
        } catch (_: Exception) {
        }
      }
      val userInfo = UserInfo(userNickname, tutorialList, newsList, deviceInfoIdList)
      // The UserInfo keeps only the device ids, and the full DeviceInfo objects are returned
      // beside it.
      return Pair(userInfo, deviceInfoList)
    }
    ////////////////////////////////////////////////////////////////////////////////
    fun loadFromBundle(bundle: Bundle, signedIn: Boolean): UserInfo {
      val prefixString = if (signedIn) KEY_SIGNEDIN_PREFIX else KEY_ANONYMOUS_PREFIX
      val userNickname = bundle.getString(prefixString + KEY_USER_NICKNAME) ?: ""
      val tutorialListString = bundle.getStringArray(prefixString + KEY_TUTORIAL_LIST) ?: arrayOf()
      val tutorialList = mutableListOf<TutorialInfo>()
      for (tutorialString in tutorialListString) {
        try {
          tutorialList.add(TutorialInfo.parse(tutorialString))
        } catch (_: Exception) {
        }
      }
      val newsListInt = bundle.getIntArray(prefixString + KEY_NEWS_LIST) ?: intArrayOf()
      val newsList = mutableListOf<Int>()
      for (newsId in newsListInt) {
        // Ids of zero or below are dropped, so [0, 5, -2] loads as [5].
        if (newsId > 0) {
          newsList.add(newsId)
        }
      }
      val deviceInfoIdListString = bundle.getStringArray(prefixString + KEY_DEVICE_INFO_ID_LIST) ?: arrayOf()
      val deviceInfoIdList = mutableListOf<DeviceInfoID>()
      for (deviceInfoIdString in deviceInfoIdListString) {
        try {
          deviceInfoIdList.add(DeviceInfoID.parse(deviceInfoIdString))
        } catch (_: Exception) {
        }
      }
      // toList copies the mutable lists into read-only ones before they go into the data class.
      return UserInfo(userNickname, tutorialList.toList(), newsList.toList(), deviceInfoIdList.toList())
    }
    ////////////////////////////////////////////////////////////////////////////////
    fun removeFromBundle(bundle: Bundle, signedIn: Boolean) {
      val prefixString = if (signedIn) KEY_SIGNEDIN_PREFIX else KEY_ANONYMOUS_PREFIX
      bundle.remove(prefixString + KEY_USER_NICKNAME)
      bundle.remove(prefixString + KEY_TUTORIAL_LIST)
      bundle.remove(prefixString + KEY_NEWS_LIST)
      bundle.remove(prefixString + KEY_DEVICE_INFO_ID_LIST)
    }
    ////////////////////////////////////////////////////////////////////////////////
    fun loadFromPreferences(prefs: SharedPreferences, signedIn: Boolean): UserInfo {
      val prefixString = if (signedIn) KEY_SIGNEDIN_PREFIX else KEY_ANONYMOUS_PREFIX
      val userNickname = prefs.getString(prefixString + KEY_USER_NICKNAME, "") ?: ""
      // A missing set loads as empty, and the order in which the set is walked sets the order of
      // the tutorial list.
      val tutorialListString = prefs.getStringSet(prefixString + KEY_TUTORIAL_LIST, null) ?: setOf()
      val tutorialList = mutableListOf<TutorialInfo>()
      for (tutorialString in tutorialListString) {
        try {
          tutorialList.add(TutorialInfo.parse(tutorialString))
        } catch (_: Exception) {
        }
      }
      val newsListString = prefs.getString(prefixString + KEY_NEWS_LIST, "") ?: ""
      // Splitting "" yields [""], which parseInt rejects, so an empty stored value loads as an
      // empty news list.
      val newsListInt = newsListString.split(",")
      val newsList = mutableListOf<Int>()
      for (intString in newsListInt) {
        try {
          // Non-numeric pieces are skipped one by one, so "4,x,9" loads as [4, 9].
          val newsId = Integer.parseInt(intString)
          if (newsId > 0) {
            newsList.add(newsId)
          }
        } catch (_: Exception) {
        }
      }
      // If parseStringList throws, the whole device id list loads as empty, not just the bad
      // entry.
      val deviceInfoIdListString = try {
        parseStringList(prefs.getString(prefixString + KEY_DEVICE_INFO_ID_LIST, "") ?: "")
      } catch (_: Exception) {
        listOf()
      }
      val deviceInfoIdList = mutableListOf<DeviceInfoID>()
      for (deviceInfoIdString in deviceInfoIdListString) {
        try {
          // Each id that DeviceInfoID.parse rejects is skipped, and the rest keep their stored
          // order.
          deviceInfoIdList.add(DeviceInfoID.parse(deviceInfoIdString))
        } catch (_: Exception) {
        }
      }
      return UserInfo(userNickname, tutorialList.toList(), newsList.toList(), deviceInfoIdList.toList())
    }
    ////////////////////////////////////////////////////////////////////////////////
    fun removeFromPreferences(prefs: SharedPreferences, signedIn: Boolean) {
      val prefixString = if (signedIn) KEY_SIGNEDIN_PREFIX else KEY_ANONYMOUS_PREFIX
      // All four keys are removed in one editor, so apply writes them as a single change.
      val editor = prefs.edit()
      editor.remove(prefixString + KEY_USER_NICKNAME)
      editor.remove(prefixString + KEY_TUTORIAL_LIST)
      editor.remove(prefixString + KEY_NEWS_LIST)
      editor.remove(prefixString + KEY_DEVICE_INFO_ID_LIST)
      editor.apply()
    }
  }
}
