/*
 * Tracks the networks the system reports and whether each is blocked, so callers can ask whether
 * any unblocked network exists. start registers this object as a network callback, and stop
 * unregisters it and forgets every network; between the two, the callbacks add entries on
 * availability, update them on blocked-status changes and drop them on loss. All state sits behind
 * one lock, and a null connectivity manager marks the stopped state, which each callback checks
 * before touching the map.
 */
package net.veldemex.nwm.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Observes the usability of connected networks.
 */
class NetworkObserver : ConnectivityManager.NetworkCallback()
{
    companion object
    {
        const val CTAG = "NetworkObserver"
    }

    /**
     * Non-null exactly while observing; it doubles as the started flag for start, stop and the
     * callbacks.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Keyed by network handle; the value is the last reported blocked flag, so false means usable.
     */
    private val networkMap = mutableMapOf<Long, Boolean>()
    private val lock = ReentrantLock()

    /**
     * Starts observing networks.
     */
    fun start(context: Context): Boolean
    {
        var started = false
        // A call while already observing does nothing and returns false, so this class does not
        // register the callback twice.
        lock.withLock {
            if (connectivityManager == null)
            {
                connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (connectivityManager != null)
                {
                    // The request is built with nothing added to the builder's defaults.
                    val networkRequestBuilder = NetworkRequest.Builder()
                    connectivityManager?.registerNetworkCallback(networkRequestBuilder.build(), this@NetworkObserver)
                    started = true
                    Log.i(Defs.NwmTag, "$CTAG.start: Network observation started.")
                }
            }
        }
        return started
    }

    /**
     * Stops observing networks.
     */
    fun stop(): Boolean
    {
        var stopped = false
        lock.withLock {
            // A local copy lets the null check hold for the calls below.
            val connectivityManager = this.connectivityManager
            if (connectivityManager != null)
            {
                connectivityManager.unregisterNetworkCallback(this)
                // Clearing here keeps a later start from seeing networks left over from the
                // previous registration.
                networkMap.clear()
                this.connectivityManager = null
                stopped = true
                Log.i(Defs.NwmTag, "$CTAG.stop: Network observation stopped.")
            }
        }
        return stopped
    }

    /**
     * Returns true if any network is usable.
     */
    fun isAvailable(): Boolean
    {
        var available = false
        lock.withLock {
            if (connectivityManager != null)
            {
                // Any entry with blocked false counts; for example A=false and B=true gives true,
                // and after A is lost only B=true remains and the result is false. An empty map,
                // or a stopped observer, gives false.
                available = networkMap.containsValue(false)
            }
            Log.i(Defs.NwmTag, "$CTAG.isAvailable: Network is ${if (available) "available" else "unavailable"}.")
        }
        return available
    }

    override fun onAvailable(network: Network)
    {
        lock.withLock {
            if (connectivityManager != null)
            {
                val networkKey = network.networkHandle
                Log.i(Defs.NwmTag, "$CTAG.onAvailable: handle=$networkKey")
                // New networks start as not blocked until a blocked-status change says otherwise.
                networkMap[networkKey] = false
            }
            else
            {
                Log.w(Defs.NwmTag, "$CTAG.onAvailable: Network is not observed.")
            }
        }
        super.onAvailable(network)
    }

    override fun onBlockedStatusChanged(network: Network, blocked: Boolean)
    {
        lock.withLock {
            if (connectivityManager != null)
            {
                val networkKey = network.networkHandle
                Log.i(Defs.NwmTag, "$CTAG.onBlockedStatusChanged: handle=$networkKey, blocked=$blocked")
                // Only known handles are updated, so a status change cannot add a network that
                // onAvailable has not reported.
                if (networkMap.containsKey(networkKey))
                {
                    networkMap[networkKey] = blocked
                }
                else
                {
                    Log.w(
                        Defs.NwmTag,
                        "$CTAG.onBlockedStatusChanged: The network object is not registered."
                    )
                }
            }
            else
            {
                Log.w(Defs.NwmTag, "$CTAG.onBlockedStatusChanged: Network is not observed.")
            }
        }
        super.onBlockedStatusChanged(network, blocked)
    }

    override fun onLost(network: Network)
    {
        lock.withLock {
            if (connectivityManager != null)
            {
                val networkKey = network.networkHandle
                Log.i(Defs.NwmTag, "$CTAG.onLost: handle=$networkKey")
                if (networkMap.containsKey(networkKey))
                {
                    networkMap.remove(networkKey)
                }
                else
                {
                    Log.w(Defs.NwmTag, "$CTAG.onLost: The network object is not registered.")
                }
            }
            else
            {
                Log.w(Defs.NwmTag, "$CTAG.onLost: Network is not observed.")
            }
        }
        super.onLost(network)
    }

    override fun onUnavailable()
    {
        lock.withLock {
            if (connectivityManager != null)
            {
                Log.i(Defs.NwmTag, "$CTAG.onUnavailable: Clearing network map.")
                // All entries are dropped, so isAvailable reports false until onAvailable fires
                // again.
                networkMap.clear()
            }
            else
            {
                Log.w(Defs.NwmTag, "$CTAG.onUnavailable: Network is not observed.")
            }
        }
        super.onUnavailable()
    }
}
