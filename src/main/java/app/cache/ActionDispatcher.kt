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
import androidx.lifecycle.K_2
import androidx.lifecycle.M_2
import androidx.lifecycle.N_2
import androidx.lifecycle.Q_2
import auth.CredentialHandler
import com.fenmeno.cycling.MainActivity
import com.fenmeno.cycling.type.LapScreenSetting
import com.fenmeno.cycling.type.ScreenSetting
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.api.client.util.p_2
import com.google.api.client.util.t_2
import compat.ColorResources
import device.ActivitySync
import device.ComputerSession
import device.DeleteAllRequest
import device.DeviceLink
import device.ExternalDisplayWrite
import device.LocalBroadcaster
import device.LoggerSession
import device.PendingOperation
import device.SensorReading
import device.SettingCallback
import device.SettingService
import device.StatusCallback
import device.StatusService
import app.broadcast.SyncState
import events.BroadcastListener
import events.ReceiverRegistration
import extras.EmptyExtras
import extras.Extras
import extras.MutableExtras
import fonts.FontLoadCallback
import gatt.LogCharacteristics
import gatt.SyncCharacteristics
import intents.IntentHelper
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
import model.FieldEntry
import net.NetRequest
import net.NetResponse
import net.RequestInitializer
import org.xmlpull.v1.XmlPullParserException
import packet.FieldType
import packet.PacketFormat
import res.FontXmlParser
import res.ResourceCache
import results.ResultReporter
import scheduling.PriorityCodes
import settings.AppPreferences
import storage.SlotTable
import storage.Tag
import store.StoreFunction
import tasks.CallbackRunnable
import tasks.StateHolder
import transport.BackendContext
import transport.EventRecord
import typeface.TypefaceCache
import util.Checks
import widget.DrawableManager

class ActionDispatcher : InputContentSource, StoreFunction, RequestInitializer, BroadcastListener {
    @JvmField
    var kind = 0

    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    companion object {
        @JvmField
        var instance: ActionDispatcher? = null

        /**
         * Uses 0 for defStyleRes. Call recycle() when done so the TypedArray is released.
         */
        @JvmStatic
        fun obtain(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): ActionDispatcher {
            return ActionDispatcher(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }

        // Each entry: one length byte, the UTF-8 name, then one flag byte.
        @JvmStatic
        fun parseTags(bytes: ByteArray, list: ArrayList<Tag>) {
            val buffer = ByteBuffer.wrap(bytes)
            (buffer as Buffer).clear()
            val nameBytes = ByteArray(256)
            while (buffer.hasRemaining()) {
                val tag = Tag()
                // The mask reads the length as 0..255, so lengths of 128 and above don't turn
                // negative. The 256-byte scratch array holds any such name.
                val length = buffer.get().toInt() and 0xff
                // If fewer than length bytes remain, this throws BufferUnderflowException, and the
                // tags already added stay in the list.
                buffer.get(nameBytes, 0, length)
                try {
                    tag.name = String(nameBytes, 0, length, charset("UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                }
                tag.flag = buffer.get()
                list.add(tag)
            }
        }

        @JvmStatic
        fun ensureLegacyApi() {
            // Throws on API 29 and later. Call it before any path that needs the older API.
            if (Build.VERSION.SDK_INT >= 29) {
                throw UnsupportedClassVersionError("This function can only be used for API Level < 29.")
            }
        }
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    constructor(third: Any?, first: Any?, second: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        this.third = third
        this.first = first
        this.second = second
    }

    /**
     * Builds a kind 29 packet with one value slot per field, all null until set() fills them. The
     * third slot is sized for encode(), so a format with a two-byte and a four-byte field gives 1
     * + 2 + 4 = 7 bytes.
     */
    constructor(format: PacketFormat) {
        this.kind = 29
        this.first = format
        this.second = arrayOfNulls<Any>(format.fieldCount)
        val values = second as Array<Any?>
        for (i in values.indices) {
            values[i] = null
        }
        val packetFormat = first as PacketFormat
        val id = packetFormat.id
        // One header byte plus the size of every field whose type code is not 7.
        var len = 1
        for (i in (second as Array<Any?>).indices) {
            val type = (packetFormat.fields as Array<FieldEntry>)[i].type as FieldType
            if (type.code != 7) {
                len += type.size
            }
        }
        this.third = ByteArray(len)
    }

    /**
     * Kind 25 holds three readings, read elsewhere as combined, left and right. Every other kind
     * starts with an empty reference, an empty list and a reset slot table.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            25 -> {
                this.first = SensorReading()
                this.second = SensorReading()
                this.third = SensorReading()
            }
            else -> {
                this.first = AtomicReference<Any?>(null)
                this.second = AtomicReference<Any?>(ArrayList<Any?>())
                this.third = SlotTable()
                resetSlots()
            }
        }
    }

    constructor(store: Q_2, factory: androidx.lifecycle.P_2, defaultExtras: Extras) {
        this.kind = 5
        this.first = store
        this.second = factory
        this.third = defaultExtras
    }

    constructor(store: Q_2, factory: androidx.lifecycle.P_2) : this(store, factory, EmptyExtras.instance) {
        this.kind = 5
    }

    constructor(context: Context, array: TypedArray) {
        this.kind = 11
        this.first = context
        this.second = array
    }

    constructor(context: Context, locationManager: LocationManager) {
        this.kind = 9
        this.third = StateHolder()
        this.first = context
        this.second = locationManager
    }

    constructor(destination: t_2) {
        this.kind = 7
        this.first = com.google.api.client.util.d_2.b()
        this.second = com.google.api.client.util.d_2.b()
        this.third = destination
    }

    constructor(context: Context, scope: String) {
        this.kind = 2
        AccountManager.get(context)
        this.first = context
        this.second = scope
    }

    constructor(session: LoggerSession, address: String?, registration: ReceiverRegistration, operation: PendingOperation) {
        this.kind = 18
        this.third = session
        this.first = registration
        this.second = operation
    }

    constructor(link: DeviceLink, registration: ReceiverRegistration) {
        this.kind = 17
        this.third = link
        this.second = registration
    }

    /**
     * Kinds 19 and 20 send through a LoggerSession, and 22 and the rest through a ComputerSession.
     * The argument becomes the intent's status extra.
     */
    fun sendSettingWrite(i: Int) {
        when (this.kind) {
            19 -> {
                val intent = IntentHelper.statusIntent(i, "ACTION_CC_SC100B_SCREEN_SETTING_WRITE", "status")
                val session = third as LoggerSession
                intent.putExtra("CEDSCharacteristics", session.characteristics)
                intent.putExtra("screenSetting", (second as ScreenSetting) as Parcelable)
                LocalBroadcaster.getInstance(session.service).sendBroadcast(intent)
            }
            20 -> {
                val intent = IntentHelper.statusIntent(i, "ACTION_CC_SC100B_LAP_SCREEN_SETTING_WRITE", "status")
                intent.putExtra("lapScreenSetting", (second as LapScreenSetting) as Parcelable)
                LocalBroadcaster.getInstance((third as LoggerSession).service).sendBroadcast(intent)
            }
            22 -> {
                val intent = IntentHelper.statusIntent(i, "ACTION_CC_SC100B_SCREEN_SETTING_WRITE", "status")
                val session = third as ComputerSession
                intent.putExtra("CEDSCharacteristics", session.characteristics)
                intent.putExtra("screenSetting", (second as ScreenSetting) as Parcelable)
                LocalBroadcaster.getInstance(session.service).sendBroadcast(intent)
            }
            else -> {
                val intent = IntentHelper.statusIntent(i, "ACTION_CC_SC100B_LAP_SCREEN_SETTING_WRITE", "status")
                intent.putExtra("lapScreenSetting", (second as LapScreenSetting) as Parcelable)
                LocalBroadcaster.getInstance((third as ComputerSession).service).sendBroadcast(intent)
            }
        }
    }

    /**
     * The boxed type must match what encode() casts to for the field's size: Byte for one byte,
     * Short for two, Int or Float for four, and Double for eight. Any other type throws
     * ClassCastException during encode().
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
     * Values keyed in the first map go into the destination map, and field values are set on it by
     * reflection. Each list is converted together with its recorded element type.
     */
    fun setValues() {
        val keyMap = first as com.google.api.client.util.d_2
        val keyIterator = com.google.api.client.util.c_2(keyMap, 0).iterator() as com.google.api.client.util.b_2
        val destination = third as t_2?
        while (keyIterator.hasNext()) {
            val entry = keyIterator.next() as Map.Entry<*, *>
            val key = entry.key
            val arrayValue = entry.value as com.google.api.client.util.e
            (destination as MutableMap<Any?, Any?>)[key] = androidx.media.a_2.T(arrayValue.b, arrayValue.a)
        }
        val fieldMap = second as com.google.api.client.util.d_2
        val fieldIterator = com.google.api.client.util.c_2(fieldMap, 0).iterator() as com.google.api.client.util.b_2
        while (fieldIterator.hasNext()) {
            val entry = fieldIterator.next() as Map.Entry<*, *>
            val field = entry.key as Field
            val arrayValue = entry.value as com.google.api.client.util.e
            p_2.d(field, destination, androidx.media.a_2.T(arrayValue.b, arrayValue.a))
        }
    }

    /**
     * Cleanup runs before finished.open(), so anything waiting on it wakes only after the receiver
     * is unregistered and the timeout is removed.
     */
    fun finishSync() {
        val done = SyncState.Done
        val sync = third as ActivitySync
        sync.state = done
        val observer = sync.observer
        if (observer != null) {
            observer.setActive(false)
        }
        (first as PendingOperation).cancel()
        (second as ReceiverRegistration).unregister()
        sync.handler.removeCallbacks(sync.timeoutRunnable)
        val currentObserver = sync.observer
        if (currentObserver != null) {
            val intent = Intent("ACTION_ACTIVITY_LIST_UPDATE")
            LocalBroadcaster.getInstance((currentObserver.session as LoggerSession).service).sendBroadcast(intent)
        }
        sync.finished.open()
    }

    /**
     * Writes the format parseTags reads. The first pass sizes the array exactly, so a tag named
     * "ab" takes 1 + 2 + 1 = 4 bytes. Tags with a null name are skipped in both passes.
     */
    fun writeTags(list: ArrayList<Tag>) {
        val output = third as BufferedOutputStream?
        if (output == null) {
            return
        }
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
                    // parseTags reads this byte back as 0..255, so a name must be at most 255
                    // UTF-8 bytes to round-trip.
                    buffer.put(nameBytes.size.toByte())
                    buffer.put(nameBytes)
                } catch (e: UnsupportedEncodingException) {
                }
                buffer.put(tag.flag)
            }
        }
        // Write errors are swallowed, so the caller gets no signal that the tags were not stored.
        try {
            (third as BufferedOutputStream).write(bytes)
        } catch (e: Exception) {
        }
    }

    override fun getInputContentInfo(): Any? {
        return null
    }

    /**
     * Returns -1 without inserting anything once the database reaches the configured cap. For
     * example, a page size of 4096 times 2560 pages is 10,485,760 bytes, and that is rejected when
     * maxStorageBytes is that value or lower.
     */
    override fun apply(o: Any?): Any? {
        val database = o as SQLiteDatabase
        val store = first as EventStore
        val pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong()
        if (store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount >= store.config.maxStorageBytes) {
            return -1L
        }

        val context = second as BackendContext
        val existingId = EventStore.getContextId(database, context)
        // An existing context row is reused. Otherwise a new one is inserted with next_request_ms
        // set to 0, and its row id becomes the event's context_id.
        val contextId: Long = if (existingId != null) {
            existingId
        } else {
            val contentValues = ContentValues()
            contentValues.put("backend_name", context.backendName)
            contentValues.put("priority", PriorityCodes.toValue(context.priority))
            contentValues.put("next_request_ms", 0)
            val extras = context.extras
            if (extras != null) {
                // Flag 0 is Base64.DEFAULT, so long extras are stored with line breaks.
                contentValues.put("extras", Base64.encodeToString(extras, 0))
            }
            database.insert("transport_contexts", null, contentValues)
        }

        val contentValues = ContentValues()
        contentValues.put("context_id", contextId)
        val event = third as EventRecord
        contentValues.put("transport_name", event.transportName)
        contentValues.put("timestamp_ms", event.eventMillis)
        contentValues.put("uptime_ms", event.uptimeMillis)
        val payload = event.payload
        contentValues.put("payload_encoding", payload.encoding.name)
        contentValues.put("payload", payload.bytes)
        contentValues.put("code", event.code)
        contentValues.put("num_attempts", 0)
        val eventId = database.insert("events", null, contentValues)

        // Adds one event_metadata row per entry, keyed by the new event id. Every key and value
        // must be a String or the cast throws.
        for (entry in Collections.unmodifiableMap(event.metadata).entries) {
            val metadataValues = ContentValues()
            metadataValues.put("event_id", eventId)
            metadataValues.put("name", entry.key as String)
            metadataValues.put("value", entry.value as String)
            database.insert("event_metadata", null, metadataValues)
        }
        return eventId
    }

    override fun getContentUri(): Uri {
        return first as Uri
    }

    override fun requestPermission() {
    }

    override fun getLinkUri(): Uri {
        return third as Uri
    }

    /**
     * True when exactly one of the two sides has a non-negative value.
     */
    fun isOneSided(): Boolean {
        val left = (second as SensorReading).value
        val right = third as SensorReading
        return left >= 0 && right.value < 0 || left < 0 && right.value >= 0
    }

    /**
     * Writes one header byte and then each field in little-endian order, multiplying each value by
     * the field's scale before narrowing. For example, a two-byte field holding 30 with scale 10
     * becomes 300, written as 0x2C 0x01.
     */
    fun encode(): ByteArray {
        val order = ByteOrder.LITTLE_ENDIAN
        val format = first as PacketFormat
        // Only the low four bits of the format id survive, so an id of 0x13 gives a header of
        // 0x03.
        val header = byteArrayOf((format.id and 0xf).toByte())[0]
        val data = third as ByteArray
        // The same array from the constructor is filled and returned on every call, so a later
        // encode() overwrites bytes a caller still holds from an earlier one.
        data[0] = header
        var pos = 1
        val values = second as Array<Any?>
        for (i in values.indices) {
            val field = (format.fields as Array<FieldEntry>)[i]
            val type = field.type as FieldType
            val size = type.size
            val scale = field.scale
            val code = type.code
            if (size == 1) {
                if (code != 7) {
                    // The product is computed as an Int and then cut to a byte, so a result above
                    // 127 or below -128 wraps.
                    data[pos] = ((values[i] as Byte) * scale).toByte()
                    pos += 1
                }
            } else if (size == 2) {
                val shortValue = ((values[i] as Short) * scale).toShort()
                val array = ByteBuffer.allocate(2).order(order).putShort(shortValue).array()
                for (b in array) {
                    data[pos] = b
                    pos += 1
                }
            } else if (size == 4) {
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
     * Kind 17 broadcasts the synchronized state before unregistering. Other kinds unregister and
     * cancel the pending operation.
     */
    fun complete() {
        when (this.kind) {
            17 -> {
                this.sendSynchronized()
                (second as ReceiverRegistration).unregister()
            }
            else -> {
                val service = (third as LoggerSession).service
                (first as ReceiverRegistration).unregister()
                (second as PendingOperation).cancel()
            }
        }
    }

    override fun getDescription(): ClipDescription {
        return second as ClipDescription
    }

    /**
     * Kinds 3, 4, 24 and the default are one-shot and unregister after any intent. Kinds 15, 16
     * and 21 act only when the address and uuid match, and otherwise stay registered.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        when (this.kind) {
            3 -> {
                // Only index 0 triggers the switch broadcast. Any other index just unregisters.
                if (intent.getIntExtra("index", -1) == 0) {
                    val activity = third as MainActivity
                    activity.controller.reset()
                    val switchIntent = Intent("ACTION_CHANGE_TO_DI2_SWITCH")
                    switchIntent.putExtra("address", first as String?)
                    LocalBroadcaster.getInstance(activity).sendBroadcast(switchIntent)
                }
                (second as ReceiverRegistration).unregister()
            }
            4 -> {
                val index = intent.getIntExtra("index", -1)
                val preferences = AppPreferences.instance
                val activity = third as MainActivity
                if (index == 0) {
                    preferences.saveTime(System.currentTimeMillis())
                } else {
                    MainActivity.processItems(first as ArrayList<*>)
                }
                (second as ReceiverRegistration).unregister()
                activity.refresh()
            }
            15 -> {
                val address = intent.getStringExtra("address")
                val uuid = intent.getSerializableExtra("uuid") as UUID?
                val status = intent.getIntExtra("status", -1)
                if (address!! == first as String? && uuid!! == SyncCharacteristics.settingsUuid) {
                    val service = (third as DeviceLink).service
                    val reporter = second as ResultReporter
                    val registration = reporter.registration as ReceiverRegistration
                    // Status 0 is reported as 0, and any other status is reported as -1.
                    if (status == 0) {
                        reporter.report(0)
                        registration.unregister()
                    } else {
                        reporter.report(-1)
                        registration.unregister()
                    }
                }
            }
            16 -> {
                val address = intent.getStringExtra("address")
                val uuid = intent.getSerializableExtra("uuid") as UUID?
                val status = intent.getIntExtra("status", -1)
                if (address!! == first as String? && uuid!! == LogCharacteristics.deleteUuid) {
                    val service = (third as DeviceLink).service
                    val request = second as DeleteAllRequest
                    val registration = request.registration
                    val link = request.link
                    if (status == 0) {
                        val result = IntentHelper.statusIntent(0, "ACTION_CC_RD500B_DELETE_ALL", "status")
                        IntentHelper.sendAndUnregister(link.service, result, registration)
                    } else {
                        val result = IntentHelper.statusIntent(-1, "ACTION_CC_RD500B_DELETE_ALL", "status")
                        IntentHelper.sendAndUnregister(link.service, result, registration)
                    }
                }
            }
            21 -> {
                val address = intent.getStringExtra("address")
                val uuid = intent.getSerializableExtra("uuid") as UUID?
                val status = intent.getIntExtra("status", -1)
                if (address!! == first as String? && uuid!! == second as UUID?) {
                    val write = third as ExternalDisplayWrite
                    val registration = write.registration
                    val session = write.session
                    if (status == 0) {
                        val result = IntentHelper.statusIntent(0, "ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_WRITE", "status")
                        IntentHelper.sendAndUnregister(session.service, result, registration)
                    } else {
                        val result = IntentHelper.statusIntent(-1, "ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_WRITE", "status")
                        IntentHelper.sendAndUnregister(session.service, result, registration)
                    }
                }
            }
            24 -> {
                try {
                    // A RemoteException is swallowed and a null status is not forwarded. Either
                    // way the receiver is unregistered.
                    val status = (third as StatusService).fetchStatus()
                    if (status != null) {
                        (first as StatusCallback).onStatus(status)
                    }
                } catch (e: RemoteException) {
                }
                (second as ReceiverRegistration).unregister()
            }
            else -> {
                try {
                    val setting = (third as SettingService).fetchSetting()
                    if (setting != null) {
                        (first as SettingCallback).onSetting(setting)
                    }
                } catch (e: RemoteException) {
                }
                (second as ReceiverRegistration).unregister()
            }
        }
    }

    /**
     * An existing model is returned only when it is already an instance of modelClass. Otherwise a
     * new one is created with the key added to the extras.
     */
    fun <T : M_2> get(key: String, modelClass: Class<T>): T {
        val store = first as Q_2
        val viewModel = store.a.get(key) as M_2?
        val factory = second as androidx.lifecycle.P_2
        if (modelClass.isInstance(viewModel)) {
            val requeryFactory = if (factory is K_2) factory else null
            if (requeryFactory != null) {
                val lifecycle = requeryFactory.d
                if (lifecycle != null) {
                    androidx.lifecycle.k_2.a(viewModel!!, requeryFactory.e, lifecycle)
                }
            }
            return viewModel as T
        }
        val extras = MutableExtras(third as Extras)
        extras.map.put(N_2.b, key)
        val created: M_2 = try {
            factory.u(modelClass, extras)
        } catch (e: AbstractMethodError) {
            factory.g(modelClass)
        }
        // A model already stored under the key, of another class, is replaced, and b() is invoked
        // on it.
        val previous = store.a.put(key, created) as M_2?
        if (previous != null) {
            previous.b()
        }
        return created as T
    }

    /**
     * A negative value means that side has no reading. With both sides present, left 30 and right
     * 70 give 30. The result is clamped to 1..99, and 0 + 0 gives 50. Only the left side present
     * gives 99, only the right gives 1, and with neither the combined reading's balance is used,
     * or -1.
     */
    fun balancePercent(): Int {
        val left = (second as SensorReading).value
        val right = third as SensorReading
        if (left >= 0) {
            val rightValue = right.value
            if (rightValue >= 0) {
                val total = (rightValue + left).toFloat()
                if (total != 0.0f) {
                    return Math.max(Math.min(left * 100.0f / total, 99.0f), 1.0f).toInt()
                }
                return 50
            }
        }
        if (left >= 0 && right.value < 0) {
            return 99
        }
        if (left < 0 && right.value >= 0) {
            return 1
        }
        val combined = first as SensorReading
        if (combined.value >= 0) {
            return combined.balance
        }
        return -1
    }

    /**
     * When either side has a value, the result is the lower of the two side levels. Otherwise it
     * is the combined level, or -1 when nothing has a value.
     */
    fun lowestLevel(): Int {
        val left = second as SensorReading
        val right = third as SensorReading
        if (left.value >= 0) {
            return Math.min(left.level, right.level)
        }
        if (right.value >= 0) {
            return Math.min(left.level, right.level)
        }
        val combined = first as SensorReading
        if (combined.value >= 0) {
            return combined.level
        }
        return -1
    }

    /**
     * A resource id is resolved through ColorResources first. Inline values, or a null result
     * there, fall back to the TypedArray.
     */
    fun getColorStateList(i: Int): ColorStateList? {
        val array = second as TypedArray
        if (array.hasValue(i)) {
            val resourceId = array.getResourceId(i, 0)
            if (resourceId != 0) {
                val colorStateList = ColorResources.getColorStateList(first as Context, resourceId)
                if (colorStateList != null) {
                    return colorStateList
                }
            }
        }
        return array.getColorStateList(i)
    }

    fun getDrawable(i: Int): Drawable? {
        val array = second as TypedArray
        if (array.hasValue(i)) {
            val resourceId = array.getResourceId(i, 0)
            if (resourceId != 0) {
                return androidx.media.a_2.p(first as Context, resourceId)
            }
        }
        return array.getDrawable(i)
    }

    /**
     * Unlike getDrawable, this returns null for inline values and does not fall back to the
     * TypedArray.
     */
    fun getDrawableIfKnown(i: Int): Drawable? {
        if ((second as TypedArray).hasValue(i)) {
            val resourceId = (second as TypedArray).getResourceId(i, 0)
            if (resourceId != 0) {
                val manager = DrawableManager.get()
                val context = first as Context
                val drawable = synchronized(manager) {
                    manager.resourceManager.getDrawable(context, resourceId, true)
                }
                return drawable
            }
        }
        return null
    }

    /**
     * Returns null without calling back when there is no resource id or the context is restricted.
     * A non-string resource throws NotFoundException. Paths outside res/ fail through the
     * callback.
     */
    fun getFont(i: Int, style: Int, callback: FontLoadCallback): Typeface? {
        val resourceId = (second as TypedArray).getResourceId(i, 0)
        var typeface: Typeface? = null
        if (resourceId != 0) {
            // The TypedValue is created once and reused on later calls.
            if ((third as TypedValue?) == null) {
                third = TypedValue()
            }
            val typedValue = third as TypedValue
            val typedValues = ResourceCache.typedValues
            val context = first as Context
            if (!context.isRestricted) {
                val resources = context.resources
                resources.getValue(resourceId, typedValue, true)
                val string = typedValue.string
                if (string == null) {
                    throw Resources.NotFoundException(
                        "Resource \"" + resources.getResourceName(resourceId) + "\" ("
                                + Integer.toHexString(resourceId) + ") is not a Font: " + typedValue
                    )
                }
                val path = string.toString()
                if (!path.startsWith("res/")) {
                    callback.onFailure()
                } else {
                    val assetCookie = typedValue.assetCookie
                    val cache = TypefaceCache.cache
                    val cached = cache.get(TypefaceCache.createKey(resources, resourceId, path, assetCookie, style)) as Typeface?
                    if (cached != null) {
                        // Even a cache hit is delivered by posting to the main looper, while
                        // failures call back directly on the calling thread.
                        Handler(Looper.getMainLooper()).post(CallbackRunnable(callback, cached, 6))
                        typeface = cached
                    } else {
                        try {
                            if (path.lowercase(Locale.getDefault()).endsWith(".xml")) {
                                val entry = FontXmlParser.parse(resources.getXml(resourceId), resources)
                                if (entry == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag")
                                    callback.onFailure()
                                    return typeface
                                }
                                return TypefaceCache.createFromResources(
                                    context,
                                    entry,
                                    resources,
                                    resourceId,
                                    path,
                                    typedValue.assetCookie,
                                    style,
                                    callback
                                )
                            }
                            val cookie = typedValue.assetCookie
                            val created = TypefaceCache.impl.createFromFontFile(context, resources, resourceId, path, style)
                            if (created != null) {
                                // Only successful loads are cached, so a failed font is tried
                                // again on the next call.
                                cache.put(TypefaceCache.createKey(resources, resourceId, path, cookie, style), created)
                            }
                            if (created != null) {
                                Handler(Looper.getMainLooper()).post(CallbackRunnable(callback, created, 6))
                            } else {
                                callback.onFailure()
                            }
                            return created
                        } catch (e: XmlPullParserException) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource " + path, e)
                        } catch (e: IOException) {
                            Log.e("ResourcesCompat", "Failed to read xml resource " + path, e)
                        }
                        callback.onFailure()
                    }
                }
                return typeface
            }
        }
        return null
    }

    /**
     * A single present side is doubled to stand in for the missing one, so left 120 with no right
     * gives 240. Left 100 and right 110 give 210. With neither side, the combined value is used,
     * or -1.
     */
    fun total(): Int {
        val left = (second as SensorReading).value
        val right = third as SensorReading
        if (left >= 0) {
            val rightValue = right.value
            return left + (if (rightValue < 0) left else rightValue)
        }
        val rightValue = right.value
        if (rightValue >= 0) {
            return rightValue + (if (left < 0) rightValue else left)
        }
        val combined = (first as SensorReading).value
        if (combined >= 0) {
            return combined
        }
        return -1
    }

    fun getToken(): String {
        return GoogleAuthUtil.getToken(first as Context, third as String, second as String)
    }

    /**
     * Any earlier dispatcher runs first. Then a non-success status throws, but only if the request
     * has throwOnError set.
     */
    @Throws(IOException::class)
    fun interceptResponse(response: NetResponse) {
        val previous = first as ActionDispatcher?
        if (previous != null) {
            previous.interceptResponse(response)
        }
        if (!Checks.isSuccessStatus(response.statusCode) && (second as NetRequest).throwOnError) {
            throw (third as com.google.api.client.googleapis.services.d_2).newExceptionOnError(response)
        }
    }

    /**
     * One handler serves as both interceptor and response handler for the request.
     */
    override fun initialize(request: NetRequest) {
        val handler = CredentialHandler(this, 0)
        request.interceptor = handler
        request.responseHandler = handler
    }

    /**
     * The value list for a field is created on first use. Every later value for that field must
     * use the same class, or the check fails.
     */
    fun put(field: Field, type: Class<*>, value: Serializable?) {
        val fieldMap = second as com.google.api.client.util.d_2
        var arrayValue = fieldMap.get(field) as com.google.api.client.util.e?
        if (arrayValue == null) {
            arrayValue = com.google.api.client.util.e(type)
            fieldMap.put(field, arrayValue)
        }
        Checks.checkArgument(type === arrayValue.a)
        arrayValue.b.add(value)
    }

    fun recycle() {
        (second as TypedArray).recycle()
    }

    /**
     * Holds the table's monitor, so code that also locks it never sees some slots reset and others
     * not. Each slot goes back to the range 0..15.
     */
    fun resetSlots() {
        synchronized(third as SlotTable) {
            for (slot in (third as SlotTable).slots) {
                slot.low = 0
                slot.high = 15
            }
        }
    }

    fun sendSynchronized() {
        val intent = IntentHelper.statusIntent(0, "ACTION_CC_SYNCHRONIZED_SETTINGS", "status")
        val link = third as DeviceLink
        intent.putExtra("address", link.address)
        intent.putExtra("CEDSCharacteristics", link.characteristics)
        LocalBroadcaster.getInstance(link.service).sendBroadcast(intent)
    }
}
