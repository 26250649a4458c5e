package app.cycling.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.broadcast.DispatchHandler;
import app.core.MultiRoleHelper;
import segment.SegmentMapping;
import app.sensor.Channel;
import app.sensor.SensorBuffer;
import app.storage.DataStore;
import app.ui.handler.MultiActionHandler;
import com.fenmeno.cycling.debug.type.SC100BDebug;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.Notifications;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TargetAltitude;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the stopwatch state machine. On each tick it encodes sample, status and record packets and
 * hands them to the listener.
 */
public final class CyclingComputer {
    public static final CellInfoListener CELL_LISTENER;
    public static final DispatchHandler DISPATCHER;
    public static final int VERSION;

    static {
        // Compared in tick with the value that the same call yields for deviceName.
        VERSION = androidx.media.a_2.I("2.2.1.a");

        DISPATCHER = new DispatchHandler(2);

        CELL_LISTENER = new CellInfoListener(1);
    }

    public final LoggerService context;
    public final AccountQuery notifyState;
    public final ServiceEventReceiver resetTask;
    public final RideStateAdapter modeState;
    public final RideStateAdapter runState;
    public final RideStateAdapter lapState;
    public DisplayWorker flagSet;
    public final RideStateAdapter resetState;
    public final RideStateAdapter stopState;
    public final MessageQueue timer;
    public final int[] buffer;
    public final CallStateListener lapTask;
    public final ServiceEventReceiver pauseTask;
    public final LinkedBlockingQueue eventQueue;
    public final RideStateAdapter pauseState;
    public DataListener listener;
    public long lastEventTime;
    public final StopTask idleTask;
    public boolean locked;
    public boolean sensorReady;
    public StopwatchState currentState;
    private final Object stateLock = new Object();
    public boolean autoPaused;
    public boolean nightMode;
    public boolean useSensorSet;
    public boolean flagJ;
    public boolean started;
    public float altitudeOffset;
    public byte sensorFlagByte;
    public boolean mailEnabled;
    public boolean smsEnabled;
    public float gradeOffset;
    public long elapsedBase;
    public String sensorId;
    public int flagsP;
    public StopwatchState pendingState;
    public final RecordEncoder packetState;
    public boolean imperial;
    public String deviceName;
    public boolean connected;
    public final AtomicReference pendingDebug;
    public boolean phoneEnabled;
    public long lastRecordTime;
    public final MultiRoleHelper sensorBuffers;
    public TargetAltitude targetAltitude;
    public Countdown countdown;
    public ScreenSetting screenSetting;
    public boolean running;
    public final DataStore store;
    public Notifications notifications;
    public long lastNotifyTime;
    public ArrayList sensors;
    public final AtomicLong lastPressTime;
    public final DisplayPacket packetBuilder;
    public final AtomicLong lastWakeTime;
    /** Whether the heading is sent; when clear the heading goes out as 0xff. */
    public boolean headingEnabled;
    /** Climb of this ride and of all earlier rides, summed into the packet's total climb. */
    public float tripClimb;
    public float previousClimb;
    /** Time of the last milestone, and its left/right power and balance. */
    public long lastTimestamp;
    public int leftPower;
    public int rightPower;
    public int leftBalance;
    public int rightBalance;

    public CyclingComputer(LoggerService context, Looper looper) {
        this.buffer = new int[3];

        RecordEncoder encoder = new RecordEncoder();
        // Per-field sizes handed to fitBitCount: set A goes with the status mask and set B with
        // the record mask.
        encoder.chunkBitsA = new int[]{1, 1, 1, 2, 1, 1, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 1, 6, 4, 2, 1, 2, 1, 2};
        encoder.chunkBitsB = new int[]{2, 2, 2, 2, 3, 3, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 1, 3, 3, 3, 3};
        // Each chunk is written into one of these reusable 20-byte little-endian buffers, so it
        // can never exceed 20 bytes.
        ByteBuffer bufferA = encoder.bufferA = ByteBuffer.wrap(encoder.bytesA = new byte[20]);
        ByteBuffer bufferB = encoder.bufferB = ByteBuffer.wrap(encoder.bytesB = new byte[20]);
        ByteOrder order = ByteOrder.LITTLE_ENDIAN;
        bufferA.order(order);
        bufferB.order(order);
        this.packetState = encoder;
        DisplayPacket packet = new DisplayPacket();
        (packet.buffer = ByteBuffer.wrap(packet.frame = new byte[20])).order(order);
        this.packetBuilder = packet;

        this.pauseState = new RideStateAdapter(this, 4);
        this.resetState = new RideStateAdapter(this, 3);
        this.modeState = new RideStateAdapter(this, 2);
        this.lapState = new RideStateAdapter(this, 0);
        this.runState = new RideStateAdapter(this, 1);
        this.currentState = pauseState;
        this.stopState = new RideStateAdapter(this, 2);

        this.store = new DataStore(29);
        this.notifications = new Notifications();
        this.sensorBuffers = new MultiRoleHelper(9);
        AccountQuery query = new AccountQuery();
        query.type = 0;
        query.payload = "";
        this.notifyState = query;
        this.countdown = new Countdown();
        this.targetAltitude = new TargetAltitude();
        this.screenSetting = new ScreenSetting(5);
        this.started = true;

        this.sensors = new ArrayList();
        this.eventQueue = new LinkedBlockingQueue();
        this.idleTask = new StopTask();
        this.lastPressTime = new AtomicLong(0);
        this.lastWakeTime = new AtomicLong(0);
        this.pendingDebug = new AtomicReference(null);

        new AtomicBoolean(false);
        this.pauseTask = new ServiceEventReceiver(this, 0);
        this.lapTask = new CallStateListener(this, 1);
        this.resetTask = new ServiceEventReceiver(this, 1);

        this.context = context;
        new Handler(looper);
        this.timer = new MessageQueue();
        int index = 0;

        // number the screen channels from 1
        for (this.screenSetting.count = 5, index = 0; index < this.screenSetting.items.length; ++index) {
            this.screenSetting.items[index].channelByteA = (byte) (index + 1);
        }
        // The store is the listener unless it is replaced.
        this.listener = this.store;
    }

    /**
     * Encodes one lap into summary chunks and passes them to listener.onLap. When markTime is set,
     * the next 5 s of ticks carry returnFlag.
     */
    public static void sendLap(CyclingComputer computer, Lap lap, boolean markTime) {
        final RecordEncoder packetState = computer.packetState;

        packetState.lapStartIndex = (packetState.lapStartIndexCopy = (short) lap.startIndex);

        packetState.lapNumber = (short) lap.lapNumber;

        // Adding 500 rounds to the nearest second, so 1499 ms gives 1 and 1500 ms gives 2.
        long endTimeRounded = lap.endTime + 500L;
        packetState.lapEndSeconds = (int) (endTimeRounded / 1000L);

        float speedDivisor = computer.imperial ? 1609.344F : 1000.0F;

        packetState.lapStartSeconds = (int) ((lap.startTime + 500L) / 1000L);
        packetState.lapEndSecondsCopy = packetState.lapEndSeconds;
        // Worked example: speedAverage 30.0 with divisor 1000 gives (int)(3000 / 1000) = 3.
        packetState.lapSpeedAvg = (int) (lap.speedAverage * 100.0F / speedDivisor);

        // Scaled by 36000 over the same divisor and truncated to short, so results past 32767
        // wrap.
        packetState.lapStartLat = (short) (lap.startPosition.coordA * 10.0F * 3600.0F / speedDivisor);
        packetState.lapEndLat = (short) (lap.endPosition.coordA * 10.0F * 3600.0F / speedDivisor);

        packetState.lapStartCoordC = (short) lap.startPosition.coordC;
        packetState.lapEndCoordC = (short) lap.endPosition.coordC;

        packetState.lapStartCoordB = (short) lap.startPosition.coordB;
        packetState.lapEndCoordB = (short) lap.endPosition.coordB;

        packetState.lapStartCoordD = (short) lap.startPosition.coordD;
        packetState.lapEndCoordD = (short) lap.endPosition.coordD;

        packetState.lapStartCoordE = (byte) lap.startPosition.coordE;
        packetState.lapEndCoordE = (byte) lap.endPosition.coordE;

        // count how many packets are needed for all fields
        int flagMask = 254;
        byte encodedByteCount = 0;
        do {
            final int pfCount = RecordEncoder.fitBitCount(flagMask, 13, RecordEncoder.HEADER_SIZES);
            flagMask &= ~pfCount;

            ++encodedByteCount;
        } while (flagMask != 0);

        Object[] encodedDataChunks = new Object[encodedByteCount];

        flagMask = 254;
        encodedByteCount = 0;
        byte lapCode = 0;
        // lapType maps 0 to 3, 2 to 2 and 3 to 1, while 1 and any other value map to 0.
        final int lapType = lap.lapType;
        if (lapType != 0) {
            if (lapType != 1) {
                if (lapType != 2) {
                    if (lapType == 3) {
                        lapCode = 1;
                    } else {
                        lapCode = 0;
                    }
                } else {
                    lapCode = 2;
                }
            } else {
                lapCode = 0;
            }
        } else {
            lapCode = 3;
        }

        // bufferB and bytesB are shared encoder state, and the lock keeps each write together with
        // the copy taken from it.
        synchronized (packetState) {
            int remaining;
            do {
                final int fitted = RecordEncoder.fitBitCount(flagMask, 13, RecordEncoder.HEADER_SIZES);
                final int rem = flagMask & ~fitted;
                final int flags = flagMask & fitted;

                packetState.writeSummary(packetState.bufferB, lapCode, flags);

                byte[] bytes = packetState.bytesB;
                int len = packetState.bufferB.position();
                byte[] chunk = new byte[len];
                // Only the bytes written so far are copied out, because the buffer is reused for
                // the next chunk.
                System.arraycopy(bytes, 0, chunk, 0, len);
                encodedDataChunks[encodedByteCount++] = chunk;

                flagMask = rem;
                remaining = rem;
            } while (remaining != 0);
        }

        if (computer.listener != null) {
            computer.listener.onLap(encodedDataChunks);
        }

        if (markTime) {
            computer.lastWakeTime.set(SystemClock.elapsedRealtime());
        }

        // These make the next tick send a full record with mask 1; tick clears them once that
        // record has gone out.
        packetState.firstLap = lap.lapType == 0;
        packetState.lapTypeCode = (byte) lap.lapType;
    }

    /**
     * Rebuilds the three flag words from the enabled screen channels. Word 0 feeds the sample
     * mask, word 1 the status mask and word 2 the record mask.
     */
    public static void updateScreenFlags(CyclingComputer computer) {
        final ScreenSetting setting = computer.screenSetting;

        computer.buffer[0] = 0;
        computer.buffer[1] = 0;
        computer.buffer[2] = 0;

        for (int x = 0; x < setting.count; ++x) {
            Channel channel = setting.items[x];

            // The shift binds before & 0x1F. Channel 3 gives 4 and passes, while channel 6 gives
            // 32 and channel 0 gives 1 << 31, both of which mask to 0.
            if (channel.enabledFlag && (1 << channel.channelByteA - 1 & 0x1F) != 0) {
                for (int count = (byte) Channel.remapIndex(channel.channelByteB), n = 0; n < count; ++n) {
                    byte data = channel.channelData[n];
                    // data indexes FLAG_TABLE directly, so it must be non-negative and within the
                    // table.
                    SegmentMapping segment = RecordEncoder.FLAG_TABLE[data];

                    if (data == 48) {
                        computer.buffer[0] |= 8;
                    }

                    int wordIndex = segment.wordIndex;
                    int flag = computer.buffer[wordIndex];
                    computer.buffer[wordIndex] = flag | segment.mask;
                }
            }
        }

        // Bit 0x1 in word 0 also sets 0x40 in word 1.
        if ((computer.buffer[0] & 0x1) != 0) {
            final int[] buffer = computer.buffer;
            final int index = 1;
            buffer[index] |= 0x40;
        }
    }

    /**
     * Clears the sensor buffers and encoder counters, reloads the countdown and sets resetPending.
     * It also turns the four enabled flags off, and tick reads those when limiting fields.
     */
    public static void resetAll(CyclingComputer computer) {
        computer.elapsedBase = -0L;

        MultiRoleHelper helper = computer.sensorBuffers;

        ((SensorBuffer) helper.primary).reset();
        ((SensorBuffer) helper.secondary).reset();
        ((SensorBuffer) helper.tertiary).reset();
        ((SensorBuffer) helper.quaternary).reset();

        RecordEncoder encoder = computer.packetState;

        encoder.elapsedMs = 0L;
        encoder.sampleCountA = 0;
        encoder.sampleCountB = 0;
        encoder.lastIndex = -1;
        encoder.elapsedA = 0;
        encoder.elapsedB = 0;
        encoder.heartRateA = 0;
        encoder.heartRateB = 0;
        encoder.cadenceA = 0;
        encoder.cadenceB = 0;
        encoder.powerA = 0;
        encoder.powerB = 0;
        encoder.altA = 0;
        encoder.altB = 0;
        encoder.gradeA = -1;
        encoder.gradeB = 0;
        encoder.speedA = 0;
        encoder.speedB = 0;
        encoder.distA = 0;
        encoder.distB = 0;
        encoder.timeA = 0;
        encoder.timeB = 0;
        encoder.gearA = -1;
        encoder.gearB = 0;
        encoder.lapStartIndexCopy = 0;
        encoder.lapStartCopyB = 0;
        encoder.lapEndSeconds = 0;
        encoder.lapSecA = 0;
        encoder.lapSecB = 0;
        encoder.lapSecC = 0;
        encoder.lapSecD = 0;
        encoder.lapSlotA = -1;
        encoder.lapSlotB = 0;
        encoder.lapCountA = 0;
        encoder.countdownSeconds = 0;
        encoder.countdownExtra = 0;

        Countdown countdown = computer.countdown;

        // This equals distance × 100, so a distance of 5 gives 500.
        encoder.lapCountA = (int) (countdown.distance * 1000000L / 10000L);
        // the time is stored as hhmm
        encoder.countdownSeconds = countdown.time / 100 * 3600 + countdown.time % 100 * 60;
        encoder.countdownExtra = countdown.extra;
        encoder.resetPending = true;

        computer.mailEnabled = false;
        computer.phoneEnabled = false;
        computer.smsEnabled = false;
        computer.autoPaused = false;
    }

    // maps the value to one of 16 sectors of 22.5 units, centred on 0
    public static byte encodeHeading(float altitude) {
        int n;
        if (Float.isNaN(altitude)) {
            n = 0;
        } else {
            // The value is scaled by 4 with an offset of 45 and split into 90-wide steps. 90 gives
            // 405 / 90 = 4, and -20 gives -35, which is wrapped to 1405 and yields 15. NaN yields
            // 0.
            int n2 = 45 + (int) (altitude * 4.0f);
            if (n2 < 0) {
                n2 += (-n2 / 1440 + 1) * 1440;
            }
            n = (byte) (n2 % 1440 / 90 & 0xF);
        }
        return (byte) n;
    }

    /**
     * A change to callState 1 from any other state queues a lookup of the caller's name. A change
     * from 1 to 0 raises flags, which tick reports as notifyCount capped at 99. With notifications
     * disabled, the state is reset instead.
     */
    public final void handleNotify(final int callState, final String caller) {
        if (this.notifications.phoneStateAllowed) {
            int queued = 0;
            if (this.notifyState.type != 1 && callState == 1) {
                SystemClock.elapsedRealtime();
                // Clearing payload stops tick from sending caller text until it is set again.
                this.notifyState.payload = null;
                queued = 1;
            }
            if (this.notifyState.type == 1 && callState == 0) {
                AccountQuery state = this.notifyState;
                ++state.flags;
            }
            this.notifyState.type = callState;
            if (queued != 0) {
                LoggerService logger = this.context;
                NotificationTask task = new NotificationTask(1);
                task.logger = logger;
                task.payload = caller;
                eventQueue.offer(task);
            }
            return;
        }
        this.notifyState.type = 0;
        this.notifyState.flags = 0;
    }

    /**
     * flag32 switches to the run state, remembering the previous state unless flag16 or flag64 is
     * set. Without flag32, the run state returns to the remembered state, or to pause if flag16 is
     * set.
     */
    public final void changeState(boolean flag32, boolean flag16, boolean flag64) {
        if (flag32) {
            if (this.currentState != this.runState) {
                this.pendingState = (flag16 ? null : this.currentState);

                if (flag64) {
                    this.pendingState = null;
                }
                this.setState(this.runState);
                return;
            }
        } else if (this.currentState == this.runState) {
            if (flag64) {
                this.pendingState = null;
            }
            if (this.pendingState != null) {
                this.setState(this.pendingState);
                this.pendingState = null;
                return;
            }

            if (flag16) {
                this.setState(this.pauseState);
            }
        }
    }

    /**
     * Only the first sensor whose address (name) equals sensorId counts. Its DI2 block's mode
     * (blockByteA) 2 sets 64 and its value (blockByteB) is shifted left by 2, so value 3 adds 12.
     * With no match the byte is 0.
     */
    public final void updateSensorFlags() {
        final Iterator iterator = this.sensors.iterator();
        byte b = 0;
        while (iterator.hasNext()) {
            Sensor sensor = (Sensor) iterator.next();
            if (!sensor.name.equals(this.sensorId)) {
                continue;
            }

            if (sensor.settings.blockByteA == 2) {
                b = 64;
            }

            b = (byte) (b | (sensor.settings.blockByteB << 2));
            break;
        }

        this.sensorFlagByte = b;
    }

    /**
     * One display cycle, skipped while flagJ is set or the sensor is not ready. listener.onTick
     * can run up to three times in a single pass.
     */
    public final void tick() {
        if (!this.flagJ && this.sensorReady) {
            long daltaTime;
            final long currentTime = SystemClock.elapsedRealtime();

            // 1200000 ms is 20 minutes since the last state change, while the computer is
            // connected, running, and paused or reset.
            if ((daltaTime = currentTime - this.lastEventTime) > 1200000L && this.connected && this.running && (this.currentState == this.pauseState || this.currentState == this.resetState)) {
                this.listener.onReset();
            }

            synchronized (this.stateLock) {
                this.currentState.onEnter();
            }

            if (this.listener != null) {
                this.listener.onTick();
            }

            int extendedFlag = (flagsP & 0x20) != 0 ? 1 : 0;

            int baseFlag = 0x2000;
            int screenFlags = buffer[0];

            int currentMask = screenFlags | baseFlag;

            if (packetState.resetPending) {
                currentMask |= 0x1c000;
            }

            int extraFlags;
            int flagMask;
            if (extendedFlag != 0) {
                extraFlags = 0x600000;
            } else {
                extraFlags = 0;
            }

            currentMask |= extraFlags;

            if (packetState.paused) {
                // A paused encoder sends an empty sample mask, which still yields one chunk
                // because the do-while runs at least once.
                currentMask = 0;
            }

            boolean returnFlag;
            // returnFlag covers 5 s after lastWakeTime, and pf covers 2 s after lastPressTime.
            returnFlag = currentTime - lastWakeTime.get() < 5000L;

            boolean pf;
            pf = currentTime - lastPressTime.get() < 2000L;

            flagMask = currentMask;

            byte encodedByteCount = 0;
            do {
                final int flags = RecordEncoder.fitBitCount(currentMask, 15, RecordEncoder.BIT_WIDTHS);
                currentMask &= ~flags;

                ++encodedByteCount;
            } while (currentMask != 0);

            Object[] sensorData = new Object[encodedByteCount];
            packetState.writeChunks(flagMask, new PacketCollector(returnFlag, pf, sensorData, 0));

            // the first samples after a reset are sent several times
            boolean sendFlag = true;
            // With resetPending false the sample is sent five times with fromTick true; otherwise
            // it is sent once with false.
            if (!packetState.resetPending) {
                if (this.listener != null) {
                    for (int i = 0; i < 5; ++i) {
                        this.listener.onSample(sensorData, sendFlag);
                    }
                }
            } else if (this.listener != null) {
                this.listener.onSample(sensorData, false);
            }

            // From here on, later ticks send a single sample and include the 0x1c000 bits.
            packetState.resetPending = true;

            // While paused, the status, record, notification and debug packets are not sent.
            if (packetState.paused) {
                if (listener != null) {

                    listener.onTick();
                }
                return;
            }

            int limitFields;
            int version;

            // Fields are limited only when flagsP has bit 8 set and VERSION is not above the value
            // derived from deviceName.
            limitFields = (flagsP & 8) == 0 ? 0 : 1;
            version = VERSION;
            String reportedVersion = deviceName;
            int deviceVersion = androidx.media.a_2.I(reportedVersion);

            if (version > deviceVersion) {
                limitFields = 0;
            }

            if (limitFields != 0) {
                // timeB is set to -1 when flagsI has neither bit of 0xC0, or when autoPaused is
                // false.
                limitFields = (packetState.flagsI & 0xC0) == 0 ? 1 : 0;

                if (!mailEnabled) {

                    packetState.powerA = -1;
                    packetState.speedA = -1;
                }
                if (!phoneEnabled) {

                    packetState.altA = -1;
                    packetState.distA = -1;
                }
                if (!smsEnabled) {

                    packetState.powerB = -1;
                    packetState.speedB = -1;
                }
                if (!autoPaused) {

                    packetState.altB = -1;
                    packetState.distB = -1;
                    limitFields = 1;
                }
                if (limitFields != 0) {

                    packetState.timeB = -1;
                }
            }

            // The status mask always carries 0x20001F on top of word 1.
            int flags2 = 0x20001F;

            int statusMask = buffer[1] | flags2;
            int remainingStatus = statusMask;
            int kind;

            MessageQueue queue = timer;

            // The counts are narrowed to a byte, and notifyCount is capped at 99.
            packetState.alertByte = (short) (byte) queue.alertCount;
            packetState.noticeWarningByte = (short) (byte) (queue.noticeCount + queue.warningCount);
            packetState.notifyCount = (byte) Math.min(notifyState.flags, 99);

            kind = 1;

            encodedByteCount = 0;
            int fitted;

            do {
                fitted = RecordEncoder.fitBitCount(remainingStatus, 15, packetState.chunkBitsA);

                remainingStatus &= ~fitted;

                ++encodedByteCount;
            } while (remainingStatus != 0);

            Object[] sensorData2 = new Object[encodedByteCount];

            packetState.writeChunksWithTable(statusMask, new PacketCollector(returnFlag, pf, sensorData2, kind));

            if (listener != null) {
                listener.onStatus(sensorData2);
            }

            // A pending lap or pendingFlag sends the full record (mask 1, finalRecord true);
            // otherwise word 2 is used. lastRecordTime changes only for a lap.
            kind = packetState.firstLap || packetState.lapTypeCode > 0 ? 1 : 0;

            boolean recordFlag;
            if (kind != 0) {
                lastRecordTime = currentTime;
            }

            int recordMask;
            if (kind == 0 && !packetState.pendingFlag) {

                recordMask = buffer[2];
                recordFlag = false;
            } else {
                recordMask = 1;
                recordFlag = true;
            }

            int remainingRecord = recordMask;
            byte recordChunkCount = 0;
            do {
                final int flags3 = RecordEncoder.fitBitCount(remainingRecord, 15, packetState.chunkBitsB);

                remainingRecord &= ~flags3;
                ++recordChunkCount;
            } while (remainingRecord != 0);

            Object[] sensorData3 = new Object[recordChunkCount];
            packetState.collectChunks(recordMask, new MultiActionHandler(sensorData3));

            if (listener != null) {
                listener.onRecord(sensorData3, recordFlag);
            }

            // These are cleared so the lap record goes out only once.
            if (recordFlag) {
                packetState.firstLap = false;
                packetState.pendingFlag = false;
                packetState.lapTypeCode = 0;
            }

            int sent = 0;
            // During a call, the caller text is sent only while flag8 is clear and payload is set.
            // Otherwise at most one queued message is sent every 5 s.
            if (notifyState.type == 1) {
                if (!packetBuilder.flag8 && notifyState.payload != null) {
                    packetBuilder.setMode(3);
                    packetBuilder.text = (String) notifyState.payload;

                    Object[] data = new Object[]{packetBuilder.encode()};

                    if (listener != null) {
                        listener.onSendNotification(data);
                        sent = 1;
                    }
                }

            } else if (currentTime - lastNotifyTime > 5000L) {
                LogMessage msg = timer.poll();

                if (msg != null) {
                    final DisplayPacket pkt = packetBuilder;

                    pkt.setMode(msg.type);
                    pkt.text = msg.text;

                    Object[] data = new Object[]{packetBuilder.encode()};

                    if (listener != null) {
                        listener.onSendNotification(data);
                        sent = 1;
                    }

                    packetBuilder.flag4 = false;
                    packetBuilder.flag8 = false;
                    packetBuilder.flag16 = false;
                    lastNotifyTime = currentTime;
                }
            }

            // clear a message that is still shown
            if (sent == 0 && packetBuilder.flag8) {
                packetBuilder.setMode(3);
                packetBuilder.flag8 = false;
                packetBuilder.mode = 0;
                packetBuilder.text = "";

                Object[] data = new Object[]{packetBuilder.encode()};

                if (listener != null) {
                    listener.onSendNotification(data);
                }
            }

            if (listener != null) {
                listener.onTick();
            }

            if (listener != null) {
                // getAndSet sends each debug snapshot once, and with no listener the snapshot
                // stays for a later tick.
                SC100BDebug debug = (SC100BDebug) pendingDebug.getAndSet(null);

                if (debug != null) {
                    byte[] debugData = new byte[7];

                    debugData[0] = debug.data0;
                    debugData[1] = debug.data1;

                    debugData[2] = debug.data2;
                    debugData[3] = debug.data3;

                    debugData[4] = debug.data4;
                    debugData[5] = debug.data5;
                    debugData[6] = debug.data6;

                    listener.onDebugPacket(new Object[]{debugData});
                }
            }
        }
    }

    /**
     * A null state is ignored. lastEventTime is stamped for the 20-minute idle check, and an
     * immediate tick sends the new state.
     */
    public final void setState(StopwatchState host) {
        synchronized (stateLock) {
            if (host != null) {
                currentState.onExit();

                StopwatchState prev = currentState;
                this.currentState = host;

                this.lastEventTime = SystemClock.elapsedRealtime();

                currentState.onTransition(prev);
                tick();
            }
        }
    }

    /**
     * The state is applied at once unless the computer is in the run or lap state. In those states
     * it is kept as pendingState, which changeState applies when the run state ends.
     */
    public final void requestState(StopwatchState state) {
        synchronized (stateLock) {
            if (currentState != runState) {

                if (currentState != lapState) {
                    this.pendingState = null;
                    this.setState(state);
                    return;
                }
            }
            pendingState = state;
        }
    }
}
