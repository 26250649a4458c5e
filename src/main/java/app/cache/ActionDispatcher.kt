/*
 * Holds a numeric kind plus three untyped slots, first, second and third, and serves many
 * unrelated roles through them. Each constructor sets kind and fills the slots, and each method
 * casts the slots back to the types one particular constructor stored. Calling a method on an
 * instance built for a different role therefore fails with a ClassCastException or
 * NullPointerException. Methods shared by several roles, such as onReceive, sendSettingWrite,
 * complete and fail, branch on kind. Roles include a styled-attribute reader, a ViewModel lookup,
 * an HTTP request initializer, a packet encoder, a power meter aggregate and receivers that finish
 * device settings exchanges and then unregister themselves.
 */
package app.cache

import android.accounts.AccountManager
import android.content.ClipDescription
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.RemoteException
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core2.LocalReceiverManager
import app.core2.ReceiverCallback
import app.intent.Utils
import app.startup.HttpStatusUtils
import auth.client.ActionHandler
import com.fenmeno.cycling.MainActivity
import com.fenmeno.cycling.type.LapScreenSetting
import com.fenmeno.cycling.type.ScreenSetting
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.GoogleAuthException
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.HttpResponse
import com.google.api.client.http.HttpResponseException
import com.google.api.client.util.ArrayValueMap
import app.ble.trip.TripCommandTask
import app.broadcast.CdtsTripSync
import app.broadcast.CompletionCallback
import app.broadcast.ComputerManager
import app.broadcast.ComputerSettingResult
import app.broadcast.DeviceController
import app.broadcast.DeviceSession
import app.broadcast.NotificationHelper
import app.broadcast.ServiceBinding
import app.broadcast.ServiceCallback
import app.broadcast.ServiceTask
import app.broadcast.UploaderServiceConnection
import ble.protocol.CustomUuids
import ble.protocol.ExtraUuids
import app.broadcast.IntTriple
import app.broadcast.SyncState
import androidx.core.content.res.ResourcesCompat
import androidx.appcompat.widget.AppCompatDrawableManager
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.lang.reflect.Field
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import app.calendar.CodeType
import app.calendar.DateViewFactory
import app.cycling.core.AccountQuery
import org.xmlpull.v1.XmlPullParserException
import app.trip2.PushPreferences
import app.sensor.SegmentGroup
import storage.Tag

class ActionDispatcher : HttpRequestInitializer, ReceiverCallback {
    /**
     * Chooses the branch taken by the when-based methods. Every constructor sets it; the (Int,
     * Boolean) constructor sets nothing else, which leaves all three slots null.
     */
    @JvmField
    var kind = 0

    /**
     * The meaning and type of first, second and third depend on the constructor used. Read each
     * method's casts to see what a slot must hold before that method is called.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    companion object {
        @JvmField
        var instance: ActionDispatcher? = null

        @JvmStatic
        fun obtain(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): ActionDispatcher {
            // Wraps the context and the TypedArray read with defStyleRes 0 in a kind 11 instance,
            // so getColorStateList, getDrawable, getDrawableIfKnown and getFont work on it. The
            // caller must call recycle() once it has finished reading.
            return ActionDispatcher(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }

        // Each entry: one length byte, the UTF-8 name, then one flag byte.
        @JvmStatic
        fun parseTags(bytes: ByteArray, list: ArrayList<Tag>) {
            // Clearing sets the position to 0 and the limit to the array's capacity, so the whole
            // array is read.
            val buffer = ByteBuffer.wrap(bytes)
            (buffer as Buffer).clear()
            // The length byte is masked to 0..255, so a 256-byte scratch array always holds one
            // name. It is reused for every entry, and String copies out only the first length
            // bytes.
            val nameBytes = ByteArray(256)
            // Parsing stops only when the buffer is exhausted. An entry cut short (a length larger
            // than the bytes that remain, or a missing flag byte) throws BufferUnderflowException.
            // Example: [3, 'a', 'b', 'c', 1] yields one Tag named "abc" with flag 1.
            while (buffer.hasRemaining()) {
                val tag = Tag()
                val length = buffer.get().toInt() and 0xff
                buffer.get(nameBytes, 0, length)
                try {
                    // If decoding throws, tag.name keeps whatever Tag() gave it, and the flag byte
                    // is still read.
                    tag.name = String(nameBytes, 0, length, charset("UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                }
                tag.flag = buffer.get()
                list.add(tag)
            }
        }

        @JvmStatic
        fun ensureLegacyApi() {
            // API level 29 and higher always throws, so callers must check the level first or call
            // this only on legacy paths.
            if (Build.VERSION.SDK_INT >= 29) {
                throw UnsupportedClassVersionError("This function can only be used for API Level < 29.")
            }
        }
    }

    /**
     * flag is ignored.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Same as the four-argument constructor with the arguments in a different order. flag is
     * ignored.
     */
    constructor(third: Any?, first: Any?, second: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        this.third = third
        this.first = first
        this.second = second
    }

    /**
     * Kind 29 encoder. second gets one value slot per field (format.filled of them), and third
     * gets the output buffer that encode() fills and returns.
     */
    constructor(format: DateViewFactory) {
        this.kind = 29
        this.first = format
        this.second = arrayOfNulls<Any>(format.filled)
        val values = second as Array<Any?>
        // arrayOfNulls already gives nulls. Each slot must be filled through set() before
        // encode(), because encode casts every slot to a non-null type.
        for (i in values.indices) {
            values[i] = null
        }
        val packetFormat = first as DateViewFactory
        val id = packetFormat.blockSize
        // One header byte plus the size of every field whose type code is not 7.
        var len = 1
        // Example: three fields of sizes 1, 2 and 4, none with code 7, give len = 1 + 1 + 2 + 4 =
        // 8. format.buffer must have at least format.filled entries, or the index throws.
        for (i in (second as Array<Any?>).indices) {
            val type = (packetFormat.buffer as Array<AccountQuery>)[i].payload as CodeType
            if (type.ordinal != 7) {
                len += type.size
            }
        }
        this.third = ByteArray(len)
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 25 holds three power meter readings: first combined, second left, third right. A
        // negative .first means that meter has no reading. Every other kind gets atomic references
        // and a SegmentGroup whose segments are reset at once.
        when (kind) {
            25 -> {
                this.first = IntTriple()
                this.second = IntTriple()
                this.third = IntTriple()
            }
            else -> {
                this.first = AtomicReference<Any?>(null)
                this.second = AtomicReference<Any?>(ArrayList<Any?>())
                this.third = SegmentGroup()
                resetSlots()
            }
        }
    }

    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory, defaultExtras: CreationExtras) {
        this.kind = 5
        this.first = store
        this.second = factory
        this.third = defaultExtras
    }

    /**
     * Uses empty default extras. Kind is already 5 from the delegated constructor.
     */
    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory) : this(store, factory, CreationExtras.Empty) {
        this.kind = 5
    }

    constructor(context: Context, array: TypedArray) {
        this.kind = 11
        this.first = context
        this.second = array
    }

    /**
     * Kind 7 collects array values for destination's fields through put() and writes them back
     * with setValues().
     */
    constructor(destination: Any) {
        this.kind = 7
        this.first = ArrayValueMap(destination)
        this.third = destination
    }

    /**
     * Kind 2. The AccountManager result is discarded. getToken needs third to hold the account
     * name, which this constructor does not set.
     */
    constructor(context: Context, scope: String) {
        this.kind = 2
        AccountManager.get(context)
        this.first = context
        this.second = scope
    }

    /**
     * Kind 18. The address argument is not stored. complete() and fail() expect first as the
     * receiver registration, second as the notification helper and third as the session.
     */
    constructor(session: DeviceSession, address: String?, registration: LocalReceiverManager, operation: NotificationHelper) {
        this.kind = 18
        this.third = session
        this.first = registration
        this.second = operation
    }

    /**
     * Kind 17. complete() and fail() use third for the address, mode and logger context in their
     * broadcasts, and second for unregistering.
     */
    constructor(link: ComputerManager, registration: LocalReceiverManager) {
        this.kind = 17
        this.third = link
        this.second = registration
    }

    /**
     * Kinds 19 and 20 send through a DeviceSession, and 22 and the rest through a DeviceController.
     * The argument becomes the intent's status extra.
     */
    fun sendSettingWrite(i: Int) {
        when (this.kind) {
            19 -> {
                // The ScreenSetting branches (19 and 22) also send the device characteristics. The
                // lap screen branches send only the setting. For every branch, second must hold
                // the setting class that branch casts to.
                val intent = Utils.createIntentWithExtra(i, "ACTION_CC_SC100B_SCREEN_SETTING_WRITE", "status")
                val session = third as DeviceSession
                intent.putExtra("CEDSCharacteristics", session.deviceType)
                intent.putExtra("screenSetting", (second as ScreenSetting) as Parcelable)
                LocalBroadcastManager.getInstance(session.service).sendBroadcast(intent)
            }
            20 -> {
                val intent = Utils.createIntentWithExtra(i, "ACTION_CC_SC100B_LAP_SCREEN_SETTING_WRITE", "status")
                intent.putExtra("lapScreenSetting", (second as LapScreenSetting) as Parcelable)
                LocalBroadcastManager.getInstance((third as DeviceSession).service).sendBroadcast(intent)
            }
            22 -> {
                val intent = Utils.createIntentWithExtra(i, "ACTION_CC_SC100B_SCREEN_SETTING_WRITE", "status")
                val session = third as DeviceController
                intent.putExtra("CEDSCharacteristics", session.flags)
                intent.putExtra("screenSetting", (second as ScreenSetting) as Parcelable)
                LocalBroadcastManager.getInstance(session.service).sendBroadcast(intent)
            }
            else -> {
                val intent = Utils.createIntentWithExtra(i, "ACTION_CC_SC100B_LAP_SCREEN_SETTING_WRITE", "status")
                intent.putExtra("lapScreenSetting", (second as LapScreenSetting) as Parcelable)
                LocalBroadcastManager.getInstance((third as DeviceController).service).sendBroadcast(intent)
            }
        }
    }

    /**
     * The set overloads fill the kind 29 value slots. The boxed type must match what encode casts
     * for that field: Byte for size 1, Short for size 2, Int for size 4 with code 5, 6 or 12,
     * Float for code 8 and Double for size 8.
     */
    fun set(i: Int, b: Byte) {
        val arr = second as Array<Any?>
        arr[i] = b
    }

    fun set(i: Int, i2: Int) {
        val arr = second as Array<Any?>
        arr[i] = i2
    }

    fun set(i: Int, s: Short) {
        val arr = second as Array<Any?>
        arr[i] = s
    }

    /**
     * Kind 7 only: assigns the arrays collected through put() to the destination object's fields.
     */
    fun setValues() {
        (first as ArrayValueMap).setValues()
    }

    /**
     * Finishes a trip sync for an instance holding the notification helper in first, the receiver
     * registration in second and the CdtsTripSync in third.
     */
    fun finishSync() {
        val done = SyncState.Done
        val sync = third as CdtsTripSync
        // The state is set to Done before any cleanup, so code that reads it during the steps
        // below already sees the sync as finished.
        sync.state = done
        val observer = sync.service
        if (observer != null) {
            observer.setActive(false)
        }
        (first as NotificationHelper).stopNotification()
        (second as LocalReceiverManager).unregisterFromSystem()
        // Removing the pending timeout keeps it from firing after the sync has already ended.
        sync.deviceQueue.removeCallbacks(sync.commandTimeout)
        // The service is read again rather than reusing the earlier value, so the update broadcast
        // follows its current value.
        val currentObserver = sync.service
        if (currentObserver != null) {
            val intent = Intent("ACTION_ACTIVITY_LIST_UPDATE")
            LocalBroadcastManager.getInstance((currentObserver.deviceSession as DeviceSession).service).sendBroadcast(intent)
        }
        // Opened last, after every other step, so anything waiting on this condition proceeds only
        // once the cleanup above is done.
        sync.openedCondition.open()
    }

    /**
     * Writes the format parseTags reads. Without a stream in third it does nothing.
     */
    fun writeTags(list: ArrayList<Tag>) {
        val output = third as BufferedOutputStream?
        if (output == null) {
            return
        }
        // First pass: counts 1 length byte, the UTF-8 name and 1 flag byte for each tag with a
        // name, so the array is exactly full. Tags with a null name are left out entirely.
        // Example: "abc" adds 5 bytes.
        var size = 0
        for (tag in list) {
            val name = tag.name
            if (name != null) {
                size += 1
                try {
                    size += name.toByteArray(charset("UTF-8")).size
                } catch (e: UnsupportedEncodingException) {
                }
                size += 1
            }
        }
        val bytes = ByteArray(size)
        val buffer = ByteBuffer.wrap(bytes)
        (buffer as Buffer).clear()
        for (tag in list) {
            val name = tag.name
            if (name != null) {
                try {
                    val nameBytes = name.toByteArray(charset("UTF-8"))
                    // The length is stored in one byte, so a name must be at most 255 UTF-8 bytes
                    // for parseTags to read it back.
                    buffer.put(nameBytes.size.toByte())
                    buffer.put(nameBytes)
                } catch (e: UnsupportedEncodingException) {
                }
                buffer.put(tag.flag)
            }
        }
        // Any write failure is swallowed, and the caller gets no signal.
        try {
            (third as BufferedOutputStream).write(bytes)
        } catch (e: Exception) {
        }
    }

    fun getInputContentInfo(): Any? {
        return null
    }

    fun getContentUri(): Uri {
        return first as Uri
    }

    fun requestPermission() {
    }

    fun getLinkUri(): Uri {
        return third as Uri
    }

    /**
     * True when exactly one of the left (second) and right (third) meters has a reading. Example:
     * left 120 and right -1 give true; both non-negative give false.
     */
    fun getOneSidePower(): Boolean {
        val left = (second as IntTriple).first
        val right = third as IntTriple
        return left >= 0 && right.first < 0 || left < 0 && right.first >= 0
    }

    /**
     * Fills and returns the same third array on each call, overwriting the previous packet. Byte 0
     * is the low 4 bits of pendingCount. Each field follows in order as value times field.flags,
     * little-endian.
     */
    fun encode(): ByteArray {
        val order = ByteOrder.LITTLE_ENDIAN
        val format = first as DateViewFactory
        val header = byteArrayOf((format.pendingCount and 0xf).toByte())[0]
        val data = third as ByteArray
        data[0] = header
        var pos = 1
        val values = second as Array<Any?>
        for (i in values.indices) {
            val field = (format.buffer as Array<AccountQuery>)[i]
            val type = field.payload as CodeType
            val size = type.size
            val scale = field.flags
            val code = type.ordinal
            if (size == 1) {
                // Size 1 fields with code 7 take no byte, which matches the length counted in the
                // constructor. The product is truncated to 8 bits: for example, 100 * 3 = 300 is
                // written as 44.
                if (code != 7) {
                    data[pos] = ((values[i] as Byte) * scale).toByte()
                    pos += 1
                }
            } else if (size == 2) {
                // Example: Short 100 with scale 10 becomes 1000, written as the bytes 0xE8 and
                // 0x03.
                val shortValue = ((values[i] as Short) * scale).toShort()
                val array = ByteBuffer.allocate(2).order(order).putShort(shortValue).array()
                for (b in array) {
                    data[pos] = b
                    pos += 1
                }
            } else if (size == 4) {
                // Size 4 fields with any other code write nothing and do not advance pos.
                if (code == 5 || code == 6 || code == 12) {
                    val intValue = (values[i] as Int) * scale
                    val array = ByteBuffer.allocate(4).order(order).putInt(intValue).array()
                    for (b in array) {
                        data[pos] = b
                        pos += 1
                    }
                } else if (code == 8) {
                    val floatValue = (values[i] as Float) * scale
                    val array = ByteBuffer.allocate(4).order(order).putFloat(floatValue).array()
                    for (b in array) {
                        data[pos] = b
                        pos += 1
                    }
                }
            } else if (size == 8) {
                val doubleValue = (values[i] as Double) * scale
                val array = ByteBuffer.allocate(8).order(order).putDouble(doubleValue).array()
                for (b in array) {
                    data[pos] = b
                    pos += 1
                }
            }
        }
        return data
    }

    /**
     * Kind 17 reports success (status 0) before unregistering. Other kinds unregister and stop the
     * notification. fail() calls this same path for non-17 kinds before it sends its own
     * broadcast.
     */
    fun complete() {
        when (this.kind) {
            17 -> {
                this.sendSynchronized()
                (second as LocalReceiverManager).unregisterFromSystem()
            }
            else -> {
                val service = (third as DeviceSession).service
                (first as LocalReceiverManager).unregisterFromSystem()
                (second as NotificationHelper).stopNotification()
            }
        }
    }

    /**
     * Ends a settings exchange that failed. Kind 17 broadcasts the synchronized state with status
     * -1. The other kinds unregister, stop the notification, clear the session's pending flag and
     * end the overwrite with status -1 and no address.
     */
    fun fail() {
        when (this.kind) {
            17 -> {
                // This is the same broadcast sendSynchronized() sends, but with status -1.
                val intent = Utils.createIntentWithExtra(-1, "ACTION_CC_SYNCHRONIZED_SETTINGS", "status")
                val link = third as ComputerManager
                intent.putExtra("address", link.address)
                intent.putExtra("CEDSCharacteristics", link.mode)
                LocalBroadcastManager.getInstance(link.logger).sendBroadcast(intent)
                (second as LocalReceiverManager).unregisterFromSystem()
            }
            else -> {
                val session = third as DeviceSession
                // complete() runs before the failure broadcast, so the receiver is gone before
                // listeners see status -1.
                complete()
                session.pending = false
                val intent = Utils.createIntentWithExtra(-1, "ACTION_CC_OVERWROTE_SETTINGS", "status")
                intent.putExtra("CEDSCharacteristics", session.deviceType)
                LocalBroadcastManager.getInstance(session.service).sendBroadcast(intent)
            }
        }
    }

    fun getDescription(): ClipDescription {
        return second as ClipDescription
    }

    /**
     * Each kind handles a reply to one earlier request. Kinds 3, 4, 24 and the default unregister
     * in every case. Kind 15 unregisters only on a matching reply, and kinds 16 and 21 pass the
     * registration to sendLoggerIntent.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        when (this.kind) {
            3 -> {
                // A missing index reads as -1, so only an explicit 0 triggers the reset and the
                // switch broadcast.
                if (intent.getIntExtra("index", -1) == 0) {
                    val activity = third as MainActivity
                    activity.controller.sendReset()
                    val switchIntent = Intent("ACTION_CHANGE_TO_DI2_SWITCH")
                    switchIntent.putExtra("address", first as String?)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(switchIntent)
                }
                (second as LocalReceiverManager).unregisterFromSystem()
            }
            4 -> {
                val index = intent.getIntExtra("index", -1)
                val preferences = PushPreferences.primary
                val activity = third as MainActivity
                // Index 0 records the current time. Any other value, including a missing one,
                // saves the switch states held in first. The account check runs after
                // unregistering in both cases.
                if (index == 0) {
                    preferences.saveSmsTime(System.currentTimeMillis())
                } else {
                    MainActivity.saveSwitchStates(first as ArrayList<*>)
                }
                (second as LocalReceiverManager).unregisterFromSystem()
                activity.checkStravaAccount()
            }
            15 -> {
                val address = intent.getStringExtra("address")
                val uuid = intent.getSerializableExtra("uuid") as UUID?
                val status = intent.getIntExtra("status", -1)
                // The intent must carry address and uuid extras, because the !! assertions throw
                // on a missing one. Replies for another device or characteristic are ignored, and
                // the receiver stays registered.
                if (address!! == first as String? && uuid!! == CustomUuids.characteristic4022) {
                    val service = (third as ComputerManager).logger
                    val reporter = second as TripCommandTask
                    val registration = reporter.helper as LocalReceiverManager
                    // A missing status reads as -1 and counts as a failure.
                    if (status == 0) {
                        reporter.broadcastStatus(0)
                        registration.unregisterFromSystem()
                    } else {
                        reporter.broadcastStatus(-1)
                        registration.unregisterFromSystem()
                    }
                }
            }
            16 -> {
                val address = intent.getStringExtra("address")
                val uuid = intent.getSerializableExtra("uuid") as UUID?
                val status = intent.getIntExtra("status", -1)
                // Only replies from this device (first) on characteristic 4045 are handled. Status
                // 0 reports success for delete-all, and any other value, including a missing one,
                // reports -1.
                if (address!! == first as String? && uuid!! == ExtraUuids.characteristic4045) {
                    val service = (third as ComputerManager).logger
                    val request = second as ComputerSettingResult
                    val registration = request.manager
                    val link = request.owner
                    if (status == 0) {
                        val result = Utils.createIntentWithExtra(0, "ACTION_CC_RD500B_DELETE_ALL", "status")
                        Utils.sendLoggerIntent(link.logger, result, registration)
                    } else {
                        val result = Utils.createIntentWithExtra(-1, "ACTION_CC_RD500B_DELETE_ALL", "status")
                        Utils.sendLoggerIntent(link.logger, result, registration)
                    }
                }
            }
            21 -> {
                val address = intent.getStringExtra("address")
                val uuid = intent.getSerializableExtra("uuid") as UUID?
                val status = intent.getIntExtra("status", -1)
                // Unlike kinds 15 and 16, the characteristic to match is taken from second rather
                // than a fixed constant.
                if (address!! == first as String? && uuid!! == second as UUID?) {
                    val write = third as CompletionCallback
                    val registration = write.callback
                    val session = write.controller
                    if (status == 0) {
                        val result = Utils.createIntentWithExtra(0, "ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_WRITE", "status")
                        Utils.sendLoggerIntent(session.service, result, registration)
                    } else {
                        val result = Utils.createIntentWithExtra(-1, "ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_WRITE", "status")
                        Utils.sendLoggerIntent(session.service, result, registration)
                    }
                }
            }
            24 -> {
                try {
                    // A RemoteException or a null service skips the callback, but the receiver is
                    // still unregistered.
                    val status = (third as ServiceBinding).getService()
                    if (status != null) {
                        (first as ServiceCallback).onServiceReady(status)
                    }
                } catch (e: RemoteException) {
                }
                (second as LocalReceiverManager).unregisterFromSystem()
            }
            else -> {
                try {
                    val setting = (third as UploaderServiceConnection).getService()
                    if (setting != null) {
                        (first as ServiceTask).invoke(setting)
                    }
                } catch (e: RemoteException) {
                }
                (second as LocalReceiverManager).unregisterFromSystem()
            }
        }
    }

    /**
     * Kind 5 only. A new provider is built on each call over the same store, so models persist in
     * the store between calls.
     */
    fun <T : ViewModel> get(key: String, modelClass: Class<T>): T {
        // The store keeps one model per key; ViewModelProvider returns it when it is already an
        // instance of modelClass, and otherwise creates one with the key added to the extras.
        return ViewModelProvider(first as ViewModelStore, second as ViewModelProvider.Factory, third as CreationExtras).get(key, modelClass)
    }

    /**
     * Left share of total power as a percentage, clamped to 1..99. Example: left 150 and right 50
     * give 75. Both 0 give 50, left only gives 99 and right only gives 1. With neither side, it
     * returns combined.third if the combined meter has a reading, and -1 otherwise.
     */
    fun getPowerBalance(): Int {
        val left = (second as IntTriple).first
        val right = third as IntTriple
        if (left >= 0) {
            val rightValue = right.first
            if (rightValue >= 0) {
                val total = (rightValue + left).toFloat()
                if (total != 0.0f) {
                    return Math.max(Math.min(left * 100.0f / total, 99.0f), 1.0f).toInt()
                }
                return 50
            }
        }
        if (left >= 0 && right.first < 0) {
            return 99
        }
        if (left < 0 && right.first >= 0) {
            return 1
        }
        val combined = first as IntTriple
        if (combined.first >= 0) {
            return combined.third
        }
        return -1
    }

    /**
     * When either side has a reading, returns the lower of both sides' second values without
     * checking the other side's reading. Otherwise it returns the combined meter's second value,
     * or -1 when no meter has a reading.
     */
    fun getBatteryLevel(): Int {
        val left = second as IntTriple
        val right = third as IntTriple
        if (left.first >= 0) {
            return Math.min(left.second, right.second)
        }
        if (right.first >= 0) {
            return Math.min(left.second, right.second)
        }
        val combined = first as IntTriple
        if (combined.first >= 0) {
            return combined.second
        }
        return -1
    }

    /**
     * Resolves the resource id through AppCompatResources with the stored context. When the
     * attribute holds no resource id, such as an inline color, or that lookup returns null, it
     * falls back to the TypedArray's own value.
     */
    fun getColorStateList(i: Int): ColorStateList? {
        val array = second as TypedArray
        if (array.hasValue(i)) {
            val resourceId = array.getResourceId(i, 0)
            if (resourceId != 0) {
                val colorStateList = AppCompatResources.getColorStateList(first as Context, resourceId)
                if (colorStateList != null) {
                    return colorStateList
                }
            }
        }
        return array.getColorStateList(i)
    }

    /**
     * Unlike getColorStateList, a null result from AppCompatResources is returned as is. Only
     * attributes without a resource id fall back to the TypedArray.
     */
    fun getDrawable(i: Int): Drawable? {
        val array = second as TypedArray
        if (array.hasValue(i)) {
            val resourceId = array.getResourceId(i, 0)
            if (resourceId != 0) {
                return AppCompatResources.getDrawable(first as Context, resourceId)
            }
        }
        return array.getDrawable(i)
    }

    /**
     * Inline values that have no resource id give null here rather than a drawable built by the
     * TypedArray.
     */
    fun getDrawableIfKnown(i: Int): Drawable? {
        if ((second as TypedArray).hasValue(i)) {
            val resourceId = (second as TypedArray).getResourceId(i, 0)
            if (resourceId != 0) {
                return AppCompatDrawableManager.get().getDrawable(first as Context, resourceId)
            }
        }
        return null
    }

    /**
     * A missing resource id (0) returns null without loading anything.
     */
    fun getFont(i: Int, style: Int, callback: ResourcesCompat.FontCallback): Typeface? {
        val resourceId = (second as TypedArray).getResourceId(i, 0)
        if (resourceId == 0) {
            return null
        }
        // The TypedValue is created on first use and kept in third, so later calls reuse it as
        // scratch space. Kind 11 leaves third free for this.
        if ((third as TypedValue?) == null) {
            third = TypedValue()
        }
        // Loads the font file or font-family xml, caches it and calls back on the main looper.
        return ResourcesCompat.getFont(first as Context, resourceId, third as TypedValue, style, callback)
    }

    /**
     * Both sides present: the sum. One side only: that side doubled. Example: left 100 and right
     * 110 give 210, and left 120 with no right reading gives 240. Otherwise it returns the
     * combined reading, or -1 when no meter has one.
     */
    fun getPower(): Int {
        val left = (second as IntTriple).first
        val right = third as IntTriple
        if (left >= 0) {
            val rightValue = right.first
            return left + (if (rightValue < 0) left else rightValue)
        }
        val rightValue = right.first
        if (rightValue >= 0) {
            return rightValue + (if (left < 0) rightValue else left)
        }
        val combined = (first as IntTriple).first
        if (combined >= 0) {
            return combined
        }
        return -1
    }

    /**
     * Kind 25: one bit for each power meter with a reading, 1 for the combined one, 2 for the
     * left and 4 for the right.
     */
    fun deviceFlags(): Int {
        // Example: no combined reading, with left and right both present, gives 2 | 4 = 6.
        var flags = 0
        if ((first as IntTriple).first >= 0) {
            flags = flags or 1
        }
        if ((second as IntTriple).first >= 0) {
            flags = flags or 2
        }
        if ((third as IntTriple).first >= 0) {
            flags = flags or 4
        }
        return flags
    }

    @Throws(IOException::class, GoogleAuthException::class)
    fun getToken(): String {
        // Arguments are the context, the account name (third) and the scope (second).
        // GoogleAuthUtil.getToken blocks on the network and must not run on the main thread.
        return GoogleAuthUtil.getToken(first as Context, third as String, second as String)
    }

    @Throws(IOException::class)
    fun interceptResponse(response: HttpResponse) {
        // A previous interceptor in first runs before the status check, so responses are processed
        // in chain order.
        val previous = first as ActionDispatcher?
        if (previous != null) {
            previous.interceptResponse(response)
        }
        // Non-success responses throw only when the request in second asks for exceptions on
        // execute errors. Otherwise they pass through unchanged.
        if (!HttpStatusUtils.isSuccess(response.statusCode) && (second as HttpRequest).throwExceptionOnExecuteError) {
            throw HttpResponseException(response)
        }
    }

    override fun initialize(request: HttpRequest) {
        // One ActionHandler built on this dispatcher is installed as both the interceptor and the
        // unsuccessful response handler, so the request reports to it for every response.
        val handler = ActionHandler(this, 0)
        request.interceptor = handler
        request.unsuccessfulResponseHandler = handler
    }

    /**
     * Kind 7: adds value to the list collected for field. setValues() later writes the collected
     * values into the destination.
     */
    fun put(field: Field, type: Class<*>, value: Serializable?) {
        (first as ArrayValueMap).put(field, type, value)
    }

    /**
     * After this call, the TypedArray must not be read again, so call it once after all the
     * getters.
     */
    fun recycle() {
        (second as TypedArray).recycle()
    }

    fun resetSlots() {
        // Locks the group itself, so code that also synchronizes on it never sees the segments
        // half reset. Each segment gets kind 0 and value 15.
        synchronized(third as SegmentGroup) {
            for (slot in (third as SegmentGroup).segments) {
                slot.segmentKind = 0
                slot.segmentValue = 15
            }
        }
    }

    fun sendSynchronized() {
        // Status 0 marks success. fail() sends the same action with -1, and both carry the address
        // and mode from the ComputerManager in third.
        val intent = Utils.createIntentWithExtra(0, "ACTION_CC_SYNCHRONIZED_SETTINGS", "status")
        val link = third as ComputerManager
        intent.putExtra("address", link.address)
        intent.putExtra("CEDSCharacteristics", link.mode)
        LocalBroadcastManager.getInstance(link.logger).sendBroadcast(intent)
    }
}
