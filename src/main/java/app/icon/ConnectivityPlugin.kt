/*
 * Reports connectivity state as a map of network type, signal level and subtype to a Flutter event
 * bridge, and starts or kills logcat processes on channel calls. Its fields are untyped slots
 * whose contents depend on the constructor used. The Context constructor serves onListen, onCancel
 * and collectNetworkStatus. The no-argument constructor serves onMethodCall. The Store
 * constructors serve attach and the Store forwarders. onListen registers two receivers, a default
 * network callback and a telephony listener, then pushes one status snapshot. onCancel undoes the
 * same four registrations, so it expects onListen to have run first on the same instance.
 */
package app.icon

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.annotations.Mapper
import app.annotations.ModuleContext
import bridge.DisplayBridge
import app.channel.HandlerChannel
import app.descriptors.Scope
import app.display2.MainThreadBroadcastReceiver
import app.display2.NetworkChangeCallback
import app.device.MainThreadReceiver
import app.display2.DisplayInfoListener
import app.graph.EntryView
import app.graph.ValueEdge
import app.names.ClassId
import app.names.Key
import app.network.NetworkStatusHandler
import app.store.Store
import app.store.StoreAdapter
import app.values.Value
import app.values.ValueWrapper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class ConnectivityPlugin : MethodChannel.MethodCallHandler, NetworkStatusHandler, ValueEdge {

    /**
     * Holds a Handler, a Context, a ModuleContext or a Store, depending on the constructor. Every
     * method casts it with as, so a method called on an instance built by a non-matching
     * constructor fails at the cast.
     */
    @JvmField
    val context: Any?
    @JvmField
    var eventSink: Any? = null
    /**
     * Holds a HandlerChannel, NetworkChangeCallback, StoreAdapter or list, depending on the
     * constructor. attach reads it as a list and onListen reads it as the network callback.
     */
    val networkCallback: Any?
    val wifiStateReceiver: Any?
    var rssiReceiver: Any? = null
    /**
     * Only the Context constructor sets this, and onListen and onCancel cast it to
     * DisplayInfoListener.
     */
    var displayInfoListener: Any? = null

    /**
     * Posts to the main looper through context, which the dump branch of onMethodCall uses to
     * answer on the main thread.
     */
    constructor() {
        val mainLooper: Looper = Looper.getMainLooper()
        context = Handler(mainLooper)
        wifiStateReceiver = HandlerChannel(this)
        networkCallback = HandlerChannel(this)
    }

    constructor(context: Context) {
        this.context = context
        rssiReceiver = MainThreadBroadcastReceiver(this)
        wifiStateReceiver = MainThreadReceiver(this)
        networkCallback = NetworkChangeCallback(this)
        displayInfoListener = DisplayInfoListener(this)
    }

    /**
     * eventSink keeps the Mapper, and rssiReceiver and wifiStateReceiver hold the same Lazy
     * instance.
     */
    constructor(context: ModuleContext?, typeParameterResolver: Mapper, analyticsController: Lazy<*>?) {
        this.context = context
        eventSink = typeParameterResolver
        rssiReceiver = analyticsController
        wifiStateReceiver = analyticsController
        networkCallback = StoreAdapter(this, typeParameterResolver)
    }

    /**
     * container is stored as both eventSink and context. attach reads eventSink, and the Store
     * forwarders read context, so both reach the same Store.
     */
    constructor(container: Store?, eventManager: Store?, mode: ClassId?, eventChannels: ArrayList<*>?) {
        this.eventSink = container
        this.rssiReceiver = eventManager
        this.wifiStateReceiver = mode
        this.networkCallback = eventChannels
        this.context = container
    }

    /**
     * This and the next four overrides forward unchanged to context cast as Store.
     */
    override fun putValue(predicate: ClassId, value: Any?) {
        (context as Store).putValue(predicate, value)
    }

    override fun putEdge(predicate: ClassId, localNode: Key, remoteNode: ClassId) {
        (context as Store).putEdge(predicate, localNode, remoteNode)
    }

    override fun getEdge(localNode: Key, predicate: ClassId): ValueEdge? {
        return (context as Store).getEdge(localNode, predicate)
    }

    override fun getEntry(predicate: ClassId): EntryView {
        return (context as Store).getEntry(predicate)
    }

    override fun setEntry(predicate: ClassId, item: Value) {
        (context as Store).setEntry(predicate, item)
    }

    /**
     * The sink is stored before registering, so callbacks fired during registration can find it.
     * The final push sends the current status at once instead of waiting for the first change. A
     * null sink makes bridge null, and nothing is sent.
     */
    override fun onListen(sink: DisplayBridge?) {
        this.eventSink = sink
        val context = this.context as Context
        context.registerReceiver(
            wifiStateReceiver as MainThreadReceiver,
            IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        context.registerReceiver(rssiReceiver as MainThreadBroadcastReceiver, IntentFilter(WifiManager.RSSI_CHANGED_ACTION))
        val systemService: Any? = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        val connectivityManager = systemService as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(networkCallback as NetworkChangeCallback)
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            .listen(displayInfoListener as DisplayInfoListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        val bridge = eventSink as DisplayBridge?
        bridge?.notifyDisplay(context, collectNetworkStatus())
    }

    /**
     * Unregisters the two receivers, the network callback and the telephony listener registered in
     * onListen. LISTEN_NONE stops the telephony listener. Clearing eventSink leaves the instance
     * ready for another onListen.
     */
    override fun onCancel() {
        (context as Context).unregisterReceiver(wifiStateReceiver as MainThreadReceiver)
        (context as Context).unregisterReceiver(rssiReceiver as MainThreadBroadcastReceiver)
        val systemService: Any? = (context as Context)
            .getSystemService(Context.CONNECTIVITY_SERVICE)
        val connectivityManager = systemService as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback as NetworkChangeCallback)
        ((context as Context).getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            .listen(displayInfoListener as DisplayInfoListener, PhoneStateListener.LISTEN_NONE)
        eventSink = null
    }

    /**
     * With no active network or no capabilities, type, level and subtype all stay 0. For example,
     * Wi-Fi at 5180 MHz gives type 1, a level from 0 to 3 and subtype 6.
     */
    override fun collectNetworkStatus(): HashMap<String, Int> {
        val context = this.context as Context
        // 0 = none, 1 = wifi, 2 = cellular
        var networkType = 0
        var level: Int
        var signalStrength: SignalStrength?
        val systemService: Any? = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        val connectivityManager = systemService as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork != null) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities != null) {
                // If both Wi-Fi and cellular transports are present, cellular wins and type
                // becomes 2.
                networkType =
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 1 else 0
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkType = 2
                }
            }
        }
        level = 0
        if (networkType == 2) {
            val systemService2: Any? = context.getSystemService(Context.TELEPHONY_SERVICE)
            // A null SignalStrength leaves level at 0.
            signalStrength = (systemService2 as TelephonyManager).signalStrength
            if (signalStrength != null) {
                level = signalStrength.getLevel()
            }
        } else if (networkType == 1) {
            val systemService3: Any? = context.getSystemService(Context.WIFI_SERVICE)
            // With 4 levels, calculateSignalLevel maps the RSSI into the range 0 to 3.
            level = WifiManager.calculateSignalLevel((systemService3 as WifiManager).connectionInfo.rssi, 4)
        }
        val hashMap = HashMap<String, Int>()
        hashMap["type"] = networkType
        hashMap["level"] = level
        var subtype = 0
        if (networkType == 2) {
            val systemService4: Any? = context.getSystemService(Context.TELEPHONY_SERVICE)
            val telephonyManager = systemService4 as TelephonyManager
            // Without READ_PHONE_STATE granted, dataNetworkType is not read and a cellular subtype
            // stays 0.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // NR maps to 4, LTE, LTE_CA and IWLAN to 3, the UMTS, HSPA, EVDO, EHRPD and
                // TD_SCDMA family to 2, the GSM, GPRS, EDGE, CDMA, 1xRTT and IDEN family to 1, and
                // anything else to 0.
                subtype = when (telephonyManager.dataNetworkType) {
                    TelephonyManager.NETWORK_TYPE_NR -> {
                        4
                    }
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> {
                        1
                    }
                    TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN,
                    TelephonyManager.NETWORK_TYPE_LTE_CA -> {
                        3
                    }
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
            }
        } else if (networkType == 1) {
            val systemService5: Any? = context.getSystemService(Context.WIFI_SERVICE)
            val frequency = (systemService5 as WifiManager).connectionInfo.frequency
            // The bounds are 2401–2499 MHz for subtype 5 and 4901–5899 MHz for subtype 6. For
            // example, 2412 gives 5, 5180 gives 6, and 5955 falls in neither range and stays 0.
            if (2401 <= frequency && frequency < 2500) {
                subtype = 5
            } else if (4901 <= frequency && frequency < 5900) {
                subtype = 6
            }
        }
        hashMap["subtype"] = subtype
        return hashMap
    }

    /**
     * Needs the four-argument constructor. The container is attached first, then the key and the
     * wrapped Scope are put into the eventManager's entries. single() throws if the list is empty
     * or has more than one element.
     */
    override fun attach() {
        (eventSink as Store).attach()
        val store = rssiReceiver as Store
        val key = wifiStateReceiver as ClassId
        val value = ValueWrapper((networkCallback as ArrayList<*>).single() as Scope)
        (store.entries as HashMap<ClassId, ValueWrapper>).put(key, value)
    }

    /**
     * A missing or empty "options" becomes "", so the command is "logcat " with no extra
     * arguments.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        var str: String? = methodCall.argument<Any>("options") as String?
        if (str == null || str.length == 0) {
            str = ""
        }
        val method = methodCall.method
        // Kills any running dump and monitor processes before starting a following logcat in
        // eventSink. It answers true right away, without waiting for output.
        if (method == "startMonitor") {
            if (rssiReceiver != null) {
                (rssiReceiver as Process).destroyForcibly()
            }
            rssiReceiver = null
            if (eventSink != null) {
                (eventSink as Process).destroyForcibly()
            }
            eventSink = null
            eventSink = startLogcat(
                str,
                true,
                ReceiverAction(3),
                StringCallbackAdapter(this, 0)
            )
            result.success(true)
        } else if (method == "dump") {
            if (rssiReceiver != null) {
                (rssiReceiver as Process).destroyForcibly()
            }
            // Runs a non-following logcat. The channel gets its answer only from onFinished, which
            // posts it to context as a Handler so success is sent on the main thread.
            rssiReceiver = startLogcat(
                str,
                false,
                { (context as Handler).post { result.success(true) } },
                StringCallbackAdapter(this, 1)
            )
        } else if (methodCall.method == "stopMonitor") {
            // Kills only the following process in eventSink. A dump process in rssiReceiver keeps
            // running.
            if (eventSink != null) {
                (eventSink as Process).destroyForcibly()
            }
            eventSink = null
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    companion object {
        /**
         * Runtime.exec splits the command on whitespace, so options may hold several logcat
         * arguments. exec failure throws IOException before any thread starts. The returned
         * Process is what onMethodCall later destroys.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun startLogcat(
            options: String,
            follow: Boolean,
            onFinished: () -> Unit,
            onLine: (String) -> Unit
        ): Process {
            val command = "logcat $options"
            Log.d("LogcatMonitor", "running command: $command")
            val process = Runtime.getRuntime().exec(command)
            // The reader thread starts only after exec succeeds and gets the process, follow flag,
            // line callback, command and finish callback.
            Thread(LogcatReader(process, follow, onLine, command, onFinished)).start()
            return process
        }
    }
}
