/*
 * Runs one of five background jobs chosen by kind: loadData builds a result and onLoadFinished,
 * given that same result, delivers it. Kind 0 loads notices and stores their keys in etc/power.
 * Kind 1 reads a ride's track, trip and lap files into a SyncState. Kind 2 unpacks a raw resource
 * into address/size blocks. Kind 3 asks for an OAuth request token. Any other kind imports pending
 * rides under names built from their start times. Every case in onLoadFinished first calls
 * sendLoaderId and then broadcasts local intents, queues a transfer or posts a task to the main
 * looper. The caller must pass a source and argument of the types each kind casts them to.
 */
package app.cycling.callback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import androidx.loader.content.Loader;

import com.fenmeno.cycling.NoticeActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.Binary;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.Notice;
import com.fenmeno.cycling.type.TripV3;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceBinding;
import app.compat.LoaderManagerDelegate;
import app.core2.ByteHolder;
import app.core2.LoaderCallbacks;
import app.cache.ActionDispatcher;
import app.oauth.OAuthService;
import org.scribe.builder.api.TwitterApi;
import app.oauth.builder.OAuthServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import app.sensor.DeviceSettings;
import storage.Tag;
import app.trip.BufferReader;
import app.trip.FirmwareBlock;
import app.trip.LapStream;
import app.trip.TrackAnalysis;
import app.trip.TripUtil;
import app.trip2.BaseController;
import app.trip2.FileTransferTask;
import app.trip2.ScreenshotSaver;
import app.trip2.SyncState;
import app.trip2.TripFileStore;
import app.trip2.TripManager;
import app.trip2.TripRepository;
import app.trip2.TripStore;
import app.ui.ActivityController;
import app.ui.TaskRunnable;
import app.intent.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BackgroundLoader extends LoaderCallbacks {
    /**
     * Chooses the branch in both switch statements. 0 is notices, 1 is track details, 2 is
     * resource blocks, 3 is the request token, and every other value is the pending-ride import.
     */
    public final int kind;
    /**
     * The object the job works on, cast per kind: NoticeActivity for 0, TripManager for 1,
     * ScreenshotSaver for 2 and ActivityController for the default. Kind 3 never reads it.
     */
    public final Object source;
    /**
     * For 0, 3 and the default it is the LoaderManagerDelegate passed to sendLoaderId. For 1 it is
     * the track path relative to the files directory, and for 2 it is the string handed to
     * FileTransferTask.
     */
    public final Object argument;

    public BackgroundLoader(Object source, Context context, Object argument, int kind) {
        super(context);
        this.kind = kind;
        this.source = source;
        this.argument = argument;
    }

    @Override
    public final Object loadData(Bundle arg) {
        Object source = this.source;
        switch (this.kind) {
            case 0: {
                Context context = (NoticeActivity) source;
                // Iterating the LinkedHashMap keeps insertion order, so keys and notices stay
                // parallel lists: the Tag at position i names the Notice at position i.
                LinkedHashMap map = TripUtil.loadNotices(context);
                ArrayList keys = new ArrayList<>();
                ArrayList notices = new ArrayList<>();
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    Tag noticeKey = new Tag();
                    noticeKey.name = (String) entry.getKey();
                    keys.add(noticeKey);
                    notices.add((Notice) entry.getValue());
                }
                // Only the keys, wrapped as Tags, are written to files/etc/power; the notices
                // themselves are just returned to onLoadFinished.
                File etcDir = new File(Utils.appendFilePath(context.getFilesDir(), new StringBuilder(), "/etc"));
                File powerFile = new File(etcDir, "power");
                try {
                    FileOutputStream stream = new FileOutputStream(powerFile);
                    // The dispatcher works here only as a holder of streams: first is an input
                    // slot left null, second is the raw file stream and third is the buffered
                    // writer that writeTags uses.
                    ActionDispatcher writer = new ActionDispatcher(13, false);
                    writer.first = null;
                    writer.third = null;
                    writer.second = stream;
                    writer.third = new BufferedOutputStream(stream);
                    writer.writeTags(keys);
                    // The buffer is flushed before the file stream is flushed and its descriptor
                    // synced; in the other order, bytes still in the buffer would miss the sync.
                    BufferedOutputStream buffered = (BufferedOutputStream) writer.third;
                    if (buffered != null) {
                        try {
                            buffered.flush();
                        } catch (Exception ignored) {
                        }
                    }
                    OutputStream output = (FileOutputStream) writer.second;
                    if (output != null) {
                        try {
                            output.flush();
                            ((FileOutputStream) writer.second).getFD().sync();
                        } catch (Exception ignored) {
                        }
                    }
                    // first was set to null above, so this close does nothing here. Each slot is
                    // nulled after closing so no later step closes it twice.
                    try {
                        BufferedInputStream input = (BufferedInputStream) writer.first;
                        if (input != null) {
                            input.close();
                            writer.first = null;
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        OutputStream bufferedOutput = (BufferedOutputStream) writer.third;
                        if (bufferedOutput != null) {
                            bufferedOutput.close();
                            writer.third = null;
                        }
                    } catch (Exception ignored) {
                    }
                    // Closing the BufferedOutputStream has already closed the file stream, and a
                    // second close of a FileOutputStream has no effect.
                    writer.second = null;
                    stream.close();
                } catch (IOException ignored) {
                    // the notices are returned even when they can't be stored
                }
                return notices;
            }
            case 1: {
                File filesDir = ((TripManager) source).context.getFilesDir();
                String path = filesDir.getPath();
                String trackPath = (String) this.argument;
                // trackPath is joined straight onto the files directory path, so it has to start
                // with a separator. For example "/trips/a.trk" gives files/trips/a.trk, and the
                // .trp, .png and .fit names are made from it by swapping the extension.
                File file = new File(path + trackPath);
                File tripFile = new File(filesDir.getPath() + trackPath.replaceFirst(".trk", ".trp"));
                ObjectInputStream objectInput = null;
                FileInputStream fileInput = null;
                TripV3 trip;
                // The serialized TripV3 in the .trp file supplies the chain-ring pattern and the
                // flags. A read failure, or an object of another type, leaves trip null, and the
                // pattern then falls back to 0.
                try {
                    fileInput = new FileInputStream(tripFile);
                    objectInput = new ObjectInputStream(fileInput);
                    Object object = objectInput.readObject();
                    trip = object instanceof TripV3 ? (TripV3) object : null;
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                    trip = null;
                }
                if (objectInput != null) {
                    try {
                        objectInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileInput != null) {
                    try {
                        fileInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                short mDi2ChainRingsPattern;
                if (trip != null) {
                    mDi2ChainRingsPattern = trip.mDi2ChainRingsPattern;
                } else {
                    mDi2ChainRingsPattern = 0;
                }
                SyncState result = new SyncState();
                // The thumbnail path is always set, even when the PNG is missing; the thumbnail
                // flag tells the receiver whether the file exists.
                File thumbnailFile = new File(filesDir.getPath() + trackPath.replaceFirst(".trk", ".png"));
                result.thumbnailPath = thumbnailFile.getPath();
                result.thumbnail = thumbnailFile.exists();
                TrackAnalysis analysis;
                // When there is no .trk but a .fit exists, the ride is read from the FIT file,
                // with true as the last argument. It returns before any lap file is read and
                // before the cadence rule below.
                if (!file.exists()) {
                    File fitFile = new File(filesDir.getPath() + trackPath.replaceFirst(".trk", ".fit"));
                    if (fitFile.exists()) {
                        analysis = result;
                        TripUtil.loadRideData(fitFile, mDi2ChainRingsPattern, analysis, null, null, true);
                        return analysis;
                    }
                }
                analysis = result;
                // Reached when the .trk exists or when neither file does; loadRideData fills the
                // SyncState's map and graph fields.
                TripUtil.loadRideData(file, mDi2ChainRingsPattern, analysis, null, null, false);
                String lapName = file.getName().replaceFirst(".trk", ".lap");
                // The lap file is looked up by the track's bare file name in the trips directory
                // of TripFileStore's activity, not beside the path given in argument.
                File tripsDir = new File(Utils.appendFilePath(TripFileStore.INSTANCE.activity.getFilesDir(), new StringBuilder(), "/trips"));
                ArrayList laps = new ArrayList<>();
                FileInputStream lapInput = null;
                try {
                    lapInput = new FileInputStream(new File(tripsDir, lapName));
                } catch (IOException ignored) {
                    // a track without a lap file has no laps
                }
                if (lapInput != null) {
                    // readLap returns null at the end of the stream, which closes the file and
                    // ends the loop, so every lap before that point is kept in order.
                    LapStream reader = new LapStream();
                    reader.input = null;
                    reader.output = null;
                    reader.input = new BufferedInputStream(lapInput);
                    while (true) {
                        Lap lap = reader.readLap();
                        if (lap == null) {
                            try {
                                lapInput.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        laps.add(lap);
                    }
                }
                analysis.laps = laps;
                // Bit 0x200 of mFlags marks a trip with cadence, as in the trip graph. When there
                // is no trip or that bit is clear, the laps' average and maximum cadence become NaN.
                if (trip == null || (trip.mFlags & 0x200) == 0) {
                    for (Lap lap : (ArrayList<Lap>) laps) {
                        lap.startPosition.coordB = Float.NaN;
                        lap.endPosition.coordB = Float.NaN;
                    }
                }
                return analysis;
            }
            case 2: {
                // The whole raw resource is read into memory in 1 KB chunks and the stream is
                // closed at the end of the data.
                InputStream stream = ((Context) ((ScreenshotSaver) source).context).getResources().openRawResource(R.raw.sc100b_v308a);
                byte[] bytes = null;
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = stream.read(buffer);
                        if (read < 0) {
                            bytes = output.toByteArray();
                            stream.close();
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The value from convertToImage is used as the length of the zip data, which is
                // read from byte 16 of the resource onward.
                int imageSize = XmlParser.convertToImage(bytes);
                ArrayList entries = new ArrayList<>();
                ByteArrayInputStream input = new ByteArrayInputStream(bytes, 16, imageSize);
                ZipInputStream zip = new ZipInputStream(input);
                try {
                    while (true) {
                        // Each entry is copied whole into a ByteHolder sized by the entry's
                        // declared size, with at most 1024 bytes per read call.
                        ZipEntry nextEntry = zip.getNextEntry();
                        if (nextEntry == null) {
                            break;
                        }
                        ByteHolder holder = new ByteHolder();
                        int entrySize = (int) nextEntry.getSize();
                        byte[] entryData = holder.data = new byte[entrySize];
                        int read;
                        for (int position = 0; position < entrySize; position += read) {
                            read = zip.read(entryData, position, Math.min(entrySize - position, 1024));
                            if (read < 0) {
                                holder.data = null;
                            }
                        }
                        entries.add(holder);
                        zip.closeEntry();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only the first zip entry is parsed into blocks.
                byte[] data = ((ByteHolder) entries.get(0)).data;
                BufferReader reader = new BufferReader();
                reader.items = new ArrayList<>();
                reader.data = data;
                // address/size headers, each followed by its data, up to a zero header
                int offset = 0;
                while (true) {
                    // For example, a header at offset 0 with address 0x1000 and size 0x200 records
                    // a block whose data starts at offset 8, and the next header is read at 8 +
                    // 0x200 = 0x208.
                    int address = reader.readInt32(offset);
                    int size = reader.readInt32(offset + 4);
                    offset += 8;
                    String.format("address %08x size %08x", Integer.valueOf(address), Integer.valueOf(size));
                    // The all-zero header ends the table; the blocks keep their file order in
                    // items.
                    if (address == 0 && size == 0) {
                        return reader;
                    }
                    FirmwareBlock block = new FirmwareBlock();
                    block.address = address;
                    block.size = size;
                    block.offset = offset;
                    reader.items.add(block);
                    offset += size;
                }
            }
            case 3: {
                // The token request uses the TwitterApi provider, with the API key and secret
                // taken from these two AndroidCompatHelper fields.
                String[] credentials = {AndroidCompatHelper.serverBaseUrl, AndroidCompatHelper.userIdKey};
                OAuthService service = new OAuthServiceBuilder().provider(TwitterApi.class).apiKey(credentials[0]).apiSecret(credentials[1]).build();
                Token token = null;
                try {
                    // An OAuthException leaves the token null, and onLoadFinished passes that null
                    // on to the TaskRunner.
                    token = service.getRequestToken();
                } catch (OAuthException ignored) {
                }
                return token;
            }
            default: {
                ActivityController controller = (ActivityController) source;
                // Walks trackNames from nextIndex to the end and returns an empty string once the
                // index passes the last name. onTrackProcessed is called for each index, whether
                // or not the ride had statistics.
                int index = controller.nextIndex;
                while (true) {
                    String[] trackNames = controller.trackNames;
                    if (index >= trackNames.length) {
                        return "";
                    }
                    int counter = ActivityController.counter;
                    BaseController store = controller.repository;
                    TripStore trips = (TripStore) store;
                    // The repository must be both a TripStore and a TripRepository. A non-null
                    // result for the .tad statistics file, named from the raw track name, is what
                    // decides whether this ride is imported.
                    String trackName = trips.getTrackName(trackNames[index]);
                    String lapName = trackName.replaceFirst(".trk", ".lap");
                    String pngName = trackName.replaceFirst(".trk", ".png");
                    trackName.replaceFirst(".trk", ".log");
                    DeviceSettings stats = trips.getStatistics(controller.trackNames[index].replaceFirst(".trk", ".tad"));
                    if (stats != null) {
                        long startTime = stats.stampA;
                        long rideTime = stats.stampB;
                        float rearWheel = stats.rearWheel;
                        float minimumAltitude = stats.minimumAltitude;
                        float maximumAltitude = stats.maximumAltitude;
                        TripRepository repository = (TripRepository) store;
                        // The new base name is derived from the start time alone; the track, lap
                        // and thumbnail files are renamed to it once the summary is saved.
                        String baseName = TripRepository.fileNameFor(startTime);
                        // The hour of the start time chooses the label stored as the name.
                        int hour = Integer.parseInt(DateFormat.format("kk", startTime).toString());
                        // For example, a ride started at 17:30 gives hour 17, and the label for
                        // that hour becomes the appendix name.
                        String label = TripUtil.getRideTimeLabel(controller.getContext(), hour);
                        Appendix appendix = new Appendix();
                        appendix.name = label;
                        appendix.elapsedTime = rideTime;
                        appendix.frontWheel = stats.frontWheel;
                        appendix.rearWheel = rearWheel;
                        // The statistics come in pairs of average then maximum: levelD/levelC for
                        // speed, levelG/levelF for cadence, levelJ/levelI for heart rate and
                        // offsetB/offsetA for power.
                        appendix.speedAvr = stats.levelD;
                        appendix.speedMax = stats.levelC;
                        appendix.cadenceAvr = stats.levelG;
                        appendix.cadenceMax = stats.levelF;
                        appendix.maximumGForce = stats.maximumGForce;
                        appendix.startAltitude = stats.startAltitude;
                        appendix.goalAltitude = stats.goalAltitude;
                        appendix.minimumAltitude = minimumAltitude;
                        appendix.maximumAltitude = maximumAltitude;
                        appendix.heartRateAvr = stats.levelJ;
                        appendix.heartRateMax = stats.levelI;
                        appendix.calorie = stats.tempA;
                        appendix.distance = stats.levelA;
                        appendix.caloriesConsumedUnit = stats.caloriesConsumedUnit;
                        appendix.distanceTraveledUnit = stats.distanceTraveledUnit;
                        appendix.bonusTime = stats.bonusTime;
                        appendix.powerMax = stats.offsetA;
                        appendix.powerAvr = stats.offsetB;
                        appendix.altitude = stats.tempB;
                        // The summary is saved under the current track name before the three files
                        // are moved to baseName.
                        repository.saveTripWithSummary(trackName, baseName, startTime, 0, appendix);
                        repository.moveTripFile(trackName, baseName + ".trk");
                        repository.moveTripFile(lapName, baseName + ".lap");
                        repository.moveTripFile(pngName, baseName + ".png");
                        // The statistics are in the saved ride now: no pending ride is left in files/temp.
                        new File(trackName.replaceFirst(".trk", ".tad")).delete();
                    }
                    controller.onTrackProcessed(index);
                    index++;
                }
            }
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Object source = this.source;
        Object argument = this.argument;
        switch (kind) {
            case 0: {
                List notices = (List) data;
                sendLoaderId((LoaderManagerDelegate) argument);
                // Opening the notice list broadcasts an unread count of 0 to local listeners
                // before the list is shown.
                Intent intent = new Intent("ACTION_PACKET_UNREAD_NOTICES");
                intent.putExtra("count", 0);
                NoticeActivity activity = (NoticeActivity) source;
                AndroidCompatHelper.getLocalBroadcaster(activity).sendBroadcast(intent);
                activity.notices = notices;
                activity.noticeView.setNotices(notices);
                return;
            }
            case 1: {
                // One SyncState is split into five local broadcasts: the map polyline and its
                // bounds, the graph series with their maxima, the laps, the gears and the
                // thumbnail details.
                SyncState track = (SyncState) data;
                TripManager manager = (TripManager) source;
                sendLoaderId(manager.loaderManager);
                Intent polylineIntent = new Intent("ACTION_PACKET_POLYLINE_OPTIONS");
                polylineIntent.putExtra("polylineOptions", track.polylineOptions);
                polylineIntent.putExtra("latLngStart", track.latLngStart);
                polylineIntent.putExtra("latLngGoal", track.latLngGoal);
                polylineIntent.putExtra("latLngMin", track.latLngMin);
                polylineIntent.putExtra("latLngMax", track.latLngMax);
                Context context = manager.context;
                AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(polylineIntent);
                int length = track.altitudes.length;
                Intent graphsIntent = new Intent("ACTION_PACKET_ASH_GRAPHS");
                graphsIntent.putExtra("altitudes", track.altitudes);
                graphsIntent.putExtra("minAltitude", track.minAltitude);
                graphsIntent.putExtra("maxAltitude", track.maxAltitude);
                graphsIntent.putExtra("speeds", track.speeds);
                graphsIntent.putExtra("speeds2", track.speeds2);
                graphsIntent.putExtra("speeds3", track.speeds3);
                graphsIntent.putExtra("maxSpeed", track.maxSpeed);
                graphsIntent.putExtra("heartRates", track.heartRates);
                graphsIntent.putExtra("maxHeartRate", track.maxHeartRate);
                graphsIntent.putExtra("cadences", track.cadences);
                graphsIntent.putExtra("maxCadence", track.maxCadence);
                graphsIntent.putExtra("powers", track.powers);
                graphsIntent.putExtra("maxPower", track.maxPower);
                AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(graphsIntent);
                Objects.toString(track.laps);
                track.gears.size();
                Intent lapsIntent = new Intent("ACTION_PACKET_LAPS");
                lapsIntent.putParcelableArrayListExtra("laps", track.laps);
                lapsIntent.putExtra("file", true);
                AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(lapsIntent);
                Intent gearsIntent = new Intent("ACTION_PACKET_GEARS");
                gearsIntent.putParcelableArrayListExtra("gears", track.gears);
                gearsIntent.putExtra("file", true);
                AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(gearsIntent);
                Intent detailsIntent = new Intent("ACTION_DETAILS_RESULT");
                detailsIntent.putExtra("thumbnail", track.thumbnail);
                detailsIntent.putExtra("thumbnailPath", track.thumbnailPath);
                AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(detailsIntent);
                return;
            }
            case 2: {
                BufferReader reader = (BufferReader) data;
                ScreenshotSaver saver = (ScreenshotSaver) source;
                sendLoaderId((LoaderManagerDelegate) saver.helper);
                ArrayList blocks = reader.items;
                ArrayList binaries = new ArrayList<>();
                // Each block's bytes are copied out of the first zip entry at the offset recorded
                // in loadData, and a CRC32 is taken over each block on its own.
                CRC32 crc = new CRC32();
                byte[] bytes = reader.data;
                for (FirmwareBlock block : (ArrayList<FirmwareBlock>) blocks) {
                    Binary binary = new Binary();
                    binary.address = block.address;
                    int size = block.size;
                    byte[] binaryData = binary.data = new byte[size];
                    System.arraycopy(bytes, block.offset, binaryData, 0, size);
                    binaries.add(binary);
                    crc.reset();
                    crc.update(binary.data, 0, block.size);
                    String.format("address %08x size %08x crc %08x", Integer.valueOf(block.address), Integer.valueOf(block.size),
                            Long.valueOf(crc.getValue()));
                }
                // Once every block has been copied, the reader's list and buffer are released so
                // the whole entry need not stay reachable through it.
                reader.items.clear();
                reader.items = null;
                reader.data = null;
                ((ServiceBinding) saver.listener).runWhenBound(new FileTransferTask((String) argument, binaries));
                return;
            }
            case 3: {
                Token token = (Token) data;
                sendLoaderId((LoaderManagerDelegate) argument);
                // TaskRunner code 15 runs on the main looper with this loader and the token, which
                // may be null.
                new Handler(Looper.getMainLooper()).post(new TaskRunner(this, token, 15));
                return;
            }
            default: {
                String result = (String) data;
                sendLoaderId((LoaderManagerDelegate) argument);
                // The import's empty-string result is not used; TaskRunnable code 9 is posted to
                // the main looper with this loader.
                new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, 9));
                return;
            }
        }
    }
}
