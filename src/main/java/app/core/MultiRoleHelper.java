/*
 * Multi-purpose helper whose behavior is fixed at construction by an integer kind and four untyped
 * slots (primary, secondary, tertiary, quaternary), which each constructor fills with objects for
 * its role. The roles include a registry of Bluetooth GATT connections that locks on its list, a
 * multipart HTTP POST that measures and then streams its body, and a notification-builder adapter.
 * Others are a whitelist wrapper around a dependency container, an emoji metadata index, an
 * action-mode bridge and a broadcast result receiver whose onReceive branches on kind. Methods
 * cast the slots back to the types their role expects, so an instance only works through the
 * methods that match its kind. The upload role needs an order of calls: openConnection before
 * postMultipart or readResponseBody, and disconnect clears the connection again.
 */
package app.core;

import app.ble.GattController;
import app.ble.BleProfile;
import app.ble.CallbackAdapter;
import app.ble.DialogCallback;
import app.ble.Dispatcher;
import app.ble.ReadCallback;
import app.ble.GattConnection;
import app.ble.GattManager;
import app.ble.WriteCallback;
import app.ble.NamedValueWriter;
import app.ble.NotifyCallback;
import app.broadcast.AndroidCompatHelper;
import app.broadcast.ComputerManager;
import app.broadcast.SensorSendCallback;
import app.cache.ActionDispatcher;
import androidx.collection.SimpleArrayMap;
import androidx.collection.ArraySet;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.core2.FileEntry;
import app.core2.LocalReceiverManager;
import app.core2.ProgressListener;
import app.core2.ReceiverCallback;
import app.core2.ViewUtils;
import app.core2.RequestBody;
import app.crash.CrashHandler;
import app.cycling.callback.DispatchReceiver;
import app.cycling.callback.TaskRunner;
import app.di.ComponentSpec;
import app.di.DependencyContainer;
import app.di.DependencySpec;
import app.di.QualifiedKey;
import app.di.RestrictedEventPublisher;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.errors.MissingDependencyException;
import app.events.EventPublisher;
import app.font.MetadataTable;
import app.intent.Utils;
import app.notification.NotificationSpec;
import app.platform.FlatTable;
import app.providers.ValueProvider;
import app.sensor.Milestone;
import app.sensor.MilestoneState;
import app.table.BoundEntryHandler;
import app.trip2.AccountService;
import app.trip2.ActivityLoader;
import app.trip2.FileTransferTask;
import app.trip2.RideState;
import app.trip2.SettingsStore;
import app.ui.ActionHost;
import app.ui.ActionClickListener8;
import app.ui.ClickHandler3;
import app.ui.DestinationViewFactory;
import app.ui.DeviceSettingsView;
import app.ui.ImportButtonHelper;
import app.ui.IndexCallback;
import app.ui.IndexListener;
import app.ui.IndexSelectionListener;
import app.ui.IndexedHolder;
import app.ui.NotificationSettingsView;
import app.ui.PageListener;
import app.ui.PageTransitions;
import app.ui.SelectListener;
import app.ui.PeripheralViewFactory;
import app.ui.SpeedUnitView;
import app.ui.SwitchingCallback;
import app.ui.ValueListener;
import app.util.TypedHandler;
import app.view.ActionModeWrapper;
import ble.protocol.CustomUuids;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.service.UploaderService;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.fenmeno.cycling.widget.ToggleCallback;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;
import com.google.firebase.iid.FirebaseInstanceId;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.core.app.NotificationCompat;
import androidx.core.internal.view.SupportMenu;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.graphics.drawable.IconCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The kind code and the four Object slots together decide what an instance is. Each constructor
 * fills the slots with the types its role needs, and each method casts them back. A method called
 * on an instance built for another kind therefore ends in ClassCastException or
 * NullPointerException. All the listed interfaces are implemented side by side, and each method
 * serves only the kind that supplies matching slots.
 */
public class MultiRoleHelper implements GattController, DependencyContainer, ReceiverCallback, RequestBody, SuccessContinuation, ToggleCallback {
    /**
     * Holds the shared instance that getInstance creates lazily; it is built with kind 0 and so
     * gets the default slot layout.
     */
    public static MultiRoleHelper instance;
    public static final int baseKind = 0;
    /**
     * Set once in every constructor and never changed; onReceive and toString branch on it, while
     * the other methods rely on the caller having built the right kind.
     */
    public final int kind;
    public Object primary;
    public Object secondary;
    public Object tertiary;
    public Object quaternary;

    /**
     * Generic constructor that stores the four caller-supplied objects as they are, with no
     * checks; the caller must pass the kind whose methods expect those slot types.
     */
    public MultiRoleHelper(Object quaternary, Object primary, Object secondary, Object tertiary, int kind) {
        this.kind = kind;
        this.quaternary = quaternary;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /**
     * Fills the same fields as the other generic constructor, but takes the secondary object first
     * and a String for primary second, so the two overloads differ in argument order and in
     * primary's type.
     */
    public MultiRoleHelper(Object secondary, String primary, Object tertiary, Object quaternary, int kind) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }

    /**
     * Kind-only constructor. Kind 6 builds callback tables, kind 9 builds four MilestoneState
     * records for applyCapabilities, and kind 15 prepares a multipart body. Any other kind leaves
     * primary to tertiary null with an empty ArrayDeque in quaternary, which is how getInstance's
     * kind 0 is built.
     */
    public MultiRoleHelper(int kind) {
        this.kind = kind;
        switch (kind) {
            case 6:
                // Row 0 has a single handler, rows 1 and 2 are empty. getReadCallback indexes
                // directly, so as built only (0, 0) is valid and any other pair throws
                // ArrayIndexOutOfBoundsException.
                this.secondary = new ReadCallback[][]{{new BoundEntryHandler(this, 22)}, new ReadCallback[0], new ReadCallback[0]};
                // As built, every slot row is empty, so getNotifyCallback throws for any column.
                this.tertiary = new NotifyCallback[][]{new NotifyCallback[0], new NotifyCallback[0], new NotifyCallback[0]};
                // Rows 0 and 1 each hold one writer and row 2 is empty, so getWriteCallback
                // succeeds only for (0, 0) and (1, 0).
                this.quaternary = new WriteCallback[][]{{new androidx.emoji2.text.c_2(7)}, {new androidx.emoji2.text.c_2(8)}, new WriteCallback[0]};
                return;
            case 9:
                this.primary = new MilestoneState();
                this.secondary = new MilestoneState();
                this.tertiary = new MilestoneState();
                this.quaternary = new MilestoneState();
                return;
            case 15:
                {
                    // random boundary for the multipart body
                    String boundary = UUID.randomUUID().toString();
                    this.primary = boundary;
                    // The boundary goes into the Content-Type header that postMultipart sends and
                    // into every part delimiter that writeMultipartBody writes, so both must use
                    // this same string. A UUID string is 36 characters, so the header is
                    // "multipart/form-data; boundary=" followed by those 36 characters.
                    this.secondary = Utils.concat2("multipart/form-data; boundary=", boundary);
                    // tertiary stays null until openConnection stores the HttpURLConnection;
                    // postMultipart and readResponseBody cast it, so openConnection must run
                    // first.
                    this.tertiary = null;
                    // List of FileEntry parts, filled by addPart and emptied by clearParts.
                    this.quaternary = new ArrayList<>();
                    return;
                }
            default:
                this.primary = null;
                this.secondary = null;
                this.tertiary = null;
                this.quaternary = new ArrayDeque<>();
                return;
        }
    }

    /**
     * Kind 16 copies a NotificationSpec into a platform Notification.Builder held in secondary.
     * The spec goes in tertiary, its context in primary and a Bundle of extras in quaternary.
     * Steps that only exist on newer platform versions are guarded by SDK_INT checks, so the same
     * spec yields a builder on each API level.
     */
    public MultiRoleHelper(NotificationSpec builder) {
        this.kind = 16;
        new ArrayList<>();
        this.quaternary = new Bundle();
        this.tertiary = builder;
        Context ctx = builder.context;
        this.primary = ctx;

        Notification.Builder nb;
        // From API 26 the builder must be tied to a notification channel, so the spec's channel id
        // is passed; older releases use the plain constructor.
        if (Build.VERSION.SDK_INT >= 26) {
            nb = new Notification.Builder(ctx, builder.channelId);
        } else {
            nb = new Notification.Builder(ctx);
        }
        this.secondary = nb;
        Notification n = builder.notification;
        nb.setWhen(n.when).setSmallIcon(n.icon, n.iconLevel).setContent(n.contentView).setTicker(n.tickerText, null).setVibrate(n.vibrate).setLights(n.ledARGB, n.ledOnMS, n.ledOffMS);
        // Single bits of the base notification's flags turn into builder calls: 0x2 drives
        // setOngoing, 0x8 setOnlyAlertOnce, 0x10 setAutoCancel and 0x80 the full-screen flag. For
        // example, flags 0x12 give ongoing and auto-cancel but not alert-once.
        int flag = n.flags;
        nb.setOngoing((flag & 2) != 0).setOnlyAlertOnce((flag & 8) != 0).setAutoCancel((flag & 0x10) != 0).setDefaults(n.defaults).setContentTitle(builder.title).setContentText(builder.text).setContentInfo(null).setContentIntent(builder.contentIntent).setDeleteIntent(n.deleteIntent).setFullScreenIntent(null, (flag & 0x80) != 0).setLargeIcon(builder.largeIcon).setNumber(builder.number).setProgress(builder.progressMax, builder.progress, builder.progressIndeterminate);
        nb.setSubText(null).setUsesChronometer(false).setPriority(builder.priority);

        // Each compat action is rebuilt as a platform action. Its extras are copied into a fresh
        // Bundle, so the support keys added below do not change the action's own extras.
        Iterator actionIt = ((ArrayList) builder.actions).iterator();
        while (actionIt.hasNext()) {
            NotificationCompat.Action action = (NotificationCompat.Action) actionIt.next();
            int v = Build.VERSION.SDK_INT;
            IconCompat iconCompat = action.getIconCompat();
            PendingIntent pi = action.actionIntent;
            CharSequence title = action.title;
            Notification.Action.Builder ab;
            // An Icon object can be passed from API 23; below that only a resource id is accepted,
            // and a missing icon gives id 0.
            if (v >= 23) {
                android.graphics.drawable.Icon icon = iconCompat != null ? iconCompat.toIcon(null) : null;
                ab = new Notification.Action.Builder(icon, title, pi);
            } else {
                int iconRes = iconCompat != null ? iconCompat.getResId() : 0;
                ab = new Notification.Action.Builder(iconRes, title, pi);
            }
            Bundle actionExtras = action.getExtras();
            Bundle intentExtras = actionExtras != null ? new Bundle(actionExtras) : new Bundle();
            boolean generated = action.getAllowGeneratedReplies();
            // The allow-generated-replies, semantic-action and shows-user-interface values are
            // written into the extras on every version. Where the API level allows (24 and 28),
            // they are also set as real builder properties, so readers on any version can find
            // them.
            intentExtras.putBoolean("android.support.allowGeneratedReplies", generated);
            if (v >= 24) {
                ab.setAllowGeneratedReplies(generated);
            }
            intentExtras.putInt("android.support.action.semanticAction", 0);
            if (v >= 28) {
                ab.setSemanticAction(0);
            }
            if (v >= 29) {
                ab.setContextual(false);
            }
            if (v >= 31) {
                ab.setAuthenticationRequired(false);
            }
            intentExtras.putBoolean("android.support.action.showsUserInterface", action.getShowsUserInterface());
            ab.addExtras(intentExtras);
            nb.addAction(ab.build());
        }

        // The spec's extras are merged into quaternary, which serves as the compat extras bundle
        // kept beside the builder.
        Bundle contentExtras = builder.extras;
        if (contentExtras != null) {
            ((Bundle) this.quaternary).putAll(contentExtras);
        }

        int v2 = Build.VERSION.SDK_INT;
        nb.setShowWhen(builder.showWhen);
        nb.setLocalOnly(builder.localOnly).setGroup(null).setGroupSummary(false).setSortKey(null);
        nb.setCategory(null).setColor(builder.color).setVisibility(builder.visibility).setPublicVersion(null).setSound(n.sound, n.audioAttributes);

        ArrayList people = builder.people;
        ArrayList extraPeople = builder.persons;
        // Below API 28 the persons list can only add to the people list. When both lists are
        // present they are merged through an ArraySet, so an entry found in both is added once.
        if (v2 < 28) {
            ArrayList baseList;
            if (extraPeople == null) {
                baseList = null;
            } else {
                baseList = new ArrayList(extraPeople.size());
                Iterator wit = extraPeople.iterator();
                // any entry ends in a ClassCastException
                if (wit.hasNext()) {
                    wit.next().getClass();
                    throw new ClassCastException();
                }
            }
            if (baseList != null) {
                if (people == null) {
                    people = baseList;
                } else {
                    ArraySet dedup = new ArraySet(baseList.size() + people.size());
                    dedup.addAll(baseList);
                    dedup.addAll(people);
                    people = new ArrayList(dedup);
                }
            }
        }
        // Each people entry is cast to String and passed to addPerson, so entries must be strings;
        // a null or empty list adds nobody.
        if (people != null && !people.isEmpty()) {
            Iterator pit = people.iterator();
            while (pit.hasNext()) {
                String uri = (String) pit.next();
                nb.addPerson(uri);
            }
        }

        // Invisible actions are stored under the car extensions bundle, keyed by their index as a
        // string: the first action goes under "0", the second under "1". One copy goes into the
        // spec's extras and one into quaternary.
        ArrayList wearable = builder.invisibleActions;
        if (wearable.size() > 0) {
            // The spec's extras are created on demand, because the car extensions bundle is read
            // from them and then written back into them.
            if (builder.extras == null) {
                builder.extras = new Bundle();
            }
            Bundle wearExtras = builder.extras.getBundle("android.car.EXTENSIONS");
            if (wearExtras == null) {
                wearExtras = new Bundle();
            }
            // newWearExtras is copied before invisible_actions is added and then gets the same
            // actions, so the spec and quaternary end up with separate bundles holding the same
            // content.
            Bundle newWearExtras = new Bundle(wearExtras);
            Bundle actionsBundle = new Bundle();
            for (int i = 0; i < wearable.size(); ++i) {
                String key = Integer.toString(i);
                NotificationCompat.Action act = (NotificationCompat.Action) wearable.get(i);
                Bundle actionBundle = new Bundle();
                IconCompat ic = act.getIconCompat();
                actionBundle.putInt("icon", ic != null ? ic.getResId() : 0);
                actionBundle.putCharSequence("title", act.title);
                actionBundle.putParcelable("actionIntent", act.actionIntent);
                Bundle ae = act.getExtras();
                Bundle ex = ae != null ? new Bundle(ae) : new Bundle();
                ex.putBoolean("android.support.allowGeneratedReplies", act.getAllowGeneratedReplies());
                actionBundle.putBundle("extras", ex);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", act.getShowsUserInterface());
                actionBundle.putInt("semanticAction", 0);
                actionsBundle.putBundle(key, actionBundle);
            }
            wearExtras.putBundle("invisible_actions", actionsBundle);
            newWearExtras.putBundle("invisible_actions", actionsBundle);
            if (builder.extras == null) {
                builder.extras = new Bundle();
            }
            builder.extras.putBundle("android.car.EXTENSIONS", wearExtras);
            ((Bundle) this.quaternary).putBundle("android.car.EXTENSIONS", newWearExtras);
        }

        int v3 = Build.VERSION.SDK_INT;
        // From API 24 the spec's extras, now including any car extensions, are attached to the
        // builder directly.
        if (v3 >= 24) {
            Notification.Builder extNb = nb.setExtras(builder.extras);
            extNb.setRemoteInputHistory((CharSequence[]) null);
        }
        if (v3 >= 26) {
            nb.setBadgeIconType(0).setSettingsText(null).setShortcutId(null).setTimeoutAfter(0).setGroupAlertBehavior(0);
            if (!TextUtils.isEmpty(builder.channelId)) {
                // With a non-empty channel id on API 26 and up, the sound, defaults, lights and
                // vibration set earlier are cleared, leaving those to the channel; a null or empty
                // id keeps them.
                nb.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (v3 >= 28) {
            Iterator cit = extraPeople.iterator();
            if (cit.hasNext()) {
                cit.next().getClass();
                throw new ClassCastException();
            }
        }
        if (v3 >= 29) {
            nb.setAllowSystemGeneratedContextualActions(builder.behavior);
            nb.setBubbleMetadata(null);
        }
    }

    /**
     * Kind 4 is the registry of GATT connections. secondary is the list that every lookup locks
     * on, and tertiary records the last address and status that connectGatt consults. primary is
     * the Handler that runs connect and close tasks. quaternary starts null, so cleanupConnection
     * skips its callback until an adapter is stored there.
     */
    public MultiRoleHelper(Handler handler) {
        this.kind = 4;
        this.secondary = new ArrayList();
        this.tertiary = new NamedValueWriter();
        this.quaternary = null;
        this.primary = handler;
    }

    /**
     * Kind 2 holds a parsed JSON web signature. A null payload, signature or signed content throws
     * NullPointerException here, while the header alone may be null; toString prints the header
     * and payload.
     */
    public MultiRoleHelper(JsonWebSignature.Header header, JsonWebToken.Payload payload, byte[] signatureBytes, byte[] signedContentBytes) {
        this.kind = 2;
        this.primary = header;
        this.secondary = Objects.requireNonNull(payload);
        this.tertiary = Objects.requireNonNull(signatureBytes);
        this.quaternary = Objects.requireNonNull(signedContentBytes);
    }

    /**
     * Kind 3 keeps the logger service in primary and, in quaternary, a DispatchReceiver bound to
     * this instance.
     */
    public MultiRoleHelper(LoggerService service) {
        this.kind = 3;
        this.quaternary = new DispatchReceiver(this, 1);
        this.primary = service;
    }

    /**
     * Kind 8 wraps another DependencyContainer and limits it to what the component declared.
     * Injection 0 with type 2 goes to the set whitelist (tertiary), and injection 0 with any other
     * type to the direct whitelist (primary). Injection 2 goes into a set that is not kept. Any
     * other injection goes to the provider whitelist (secondary) unless its type is 2.
     */
    public MultiRoleHelper(ComponentSpec componentObj, DependencyContainer componentContainer) {
        this.kind = 8;

        HashSet setDep = new HashSet();
        HashSet setPrimary = new HashSet();
        HashSet setProv = new HashSet();
        HashSet setProv2 = new HashSet();
        HashSet setReq = new HashSet();

        Iterator componentIt = ((Set) componentObj.dependencies).iterator();

        while (componentIt.hasNext()) {
            DependencySpec depObj = (DependencySpec) componentIt.next();
            int depType = depObj.injection;
            boolean isSimple = (depType == 0);
            int set = depObj.type;
            QualifiedKey depType2 = depObj.key;

            // Worked case: injection 1 with type 0 lands in setProv2, so getProviderByKey accepts
            // that key but get rejects it.
            if (isSimple) {
                if (set == 2) {
                    setPrimary.add(depType2);
                } else {
                    setProv.add(depType2);
                }
            } else if (depType == 2) {
                setDep.add(depType2);
            } else if (set == 2) {
                setReq.add(depType2);
            } else {
                setProv2.add(depType2);
            }
        }

        // A component with published events gets EventPublisher added to the direct whitelist even
        // when it did not declare it; get then answers that type with a RestrictedEventPublisher.
        if (!componentObj.publishedEvents.isEmpty()) {
            setProv.add(QualifiedKey.of(EventPublisher.class));
        }

        this.primary = Collections.unmodifiableSet(setProv);
        this.secondary = Collections.unmodifiableSet(setProv2);
        Collections.unmodifiableSet(setDep);
        this.tertiary = Collections.unmodifiableSet(setPrimary);
        Collections.unmodifiableSet(setReq);
        this.quaternary = componentContainer;
    }

    /**
     * Kind 5 indexes emoji metadata. quaternary keeps the typeface and primary the metadata table.
     * secondary is a char array with two slots per entry, and tertiary is a lookup structure
     * filled entry by entry.
     */
    public MultiRoleHelper(Typeface typeface, MetadataTable metadata) {
        this.kind = 5;
        this.quaternary = typeface;
        this.primary = metadata;
        this.tertiary = new androidx.emoji2.text.r_2(1024);
        // Field 6 is read as a vector reference. The int at the field position is a relative
        // offset to the vector, and the vector's first int is its element count. An absent field
        // (offset 0) means zero entries.
        int listOffset = metadata.offset(6);
        int listSize;
        if (listOffset != 0) {
            int position = listOffset + metadata.position;
            int vectorStart = ((ByteBuffer) metadata.buffer).getInt(position) + position;
            listSize = ((ByteBuffer) metadata.buffer).getInt(vectorStart);
        } else {
            listSize = 0;
        }
        // Two chars per entry leave room for a supplementary code point; for example, 10 entries
        // need 20 chars.
        this.secondary = new char[listSize * 2];
        // This read repeats the one above, so count equals listSize and the loop fills exactly the
        // allocated array.
        int countOffset = metadata.offset(6);
        int count;
        if (countOffset != 0) {
            int position = countOffset + metadata.position;
            int vectorStart = ((ByteBuffer) metadata.buffer).getInt(position) + position;
            count = ((ByteBuffer) metadata.buffer).getInt(vectorStart);
        } else {
            count = 0;
        }
        // store each entry's first code point and add the entry to the lookup tree
        for (int i = 0; i < count; i++) {
            androidx.emoji2.text.n_2 entry = new androidx.emoji2.text.n_2(this, i);
            FlatTable idTable = entry.b();
            int idOffset = idTable.offset(4);
            int codepoint = idOffset != 0 ? ((ByteBuffer) idTable.buffer).getInt(idOffset + idTable.position) : 0;
            // Character.toChars writes one char for a code point up to 0xFFFF and a surrogate pair
            // above it. For example, 0x1F600 fills slots i*2 and i*2+1, while 0x2764 fills only
            // i*2 and leaves the next slot 0.
            Character.toChars(codepoint, (char[]) this.secondary, i * 2);
            FlatTable lengthTable = entry.b();
            int lengthOffset = lengthTable.offset(16);
            int length;
            if (lengthOffset != 0) {
                int position = lengthOffset + lengthTable.position;
                int vectorStart = ((ByteBuffer) lengthTable.buffer).getInt(position) + position;
                length = ((ByteBuffer) lengthTable.buffer).getInt(vectorStart);
            } else {
                length = 0;
            }
            // A zero or missing vector length in field 16 rejects the whole metadata with
            // IllegalArgumentException, so no partial index is returned.
            if (length <= 0) {
                throw new IllegalArgumentException("invalid metadata codepoint length");
            }
            FlatTable sizeTable = entry.b();
            int sizeOffset = sizeTable.offset(16);
            int size;
            if (sizeOffset != 0) {
                int position = sizeOffset + sizeTable.position;
                int vectorStart = ((ByteBuffer) sizeTable.buffer).getInt(position) + position;
                size = ((ByteBuffer) sizeTable.buffer).getInt(vectorStart);
            } else {
                size = 0;
            }
            ((androidx.emoji2.text.r_2) this.tertiary).a(entry, 0, size - 1);
        }
    }

    /**
     * Kind 7 bridges support action modes to a framework ActionMode.Callback held in primary.
     * secondary is the context, and tertiary the list of wrappers reused per action mode.
     * quaternary maps each SupportMenu to its wrapped Menu.
     */
    public MultiRoleHelper(Context context, ActionMode.Callback callback) {
        this.kind = 7;
        this.secondary = context;
        this.primary = callback;
        this.tertiary = new ArrayList<>();
        this.quaternary = new SimpleArrayMap();
    }

    /**
     * Kind 13 is the upload body source for UploaderService: primary is the url, secondary the
     * handler and tertiary the file stream. getContentLength and writeBody both run
     * writeUploadBody over these same four objects.
     */
    public MultiRoleHelper(UploaderService service, TypedHandler handler, String url, FileInputStream stream) {
        this.kind = 13;
        this.quaternary = service;
        this.secondary = handler;
        this.primary = url;
        this.tertiary = stream;
    }

    /**
     * Kind 27 backs a slide switch: quaternary is the settings view, secondary the switch and
     * tertiary the store. onToggled reads its preference key from primary.
     */
    public MultiRoleHelper(NotificationSettingsView view, SlideSwitch btn, SettingsStore store) {
        this.kind = 27;
        this.quaternary = view;
        this.secondary = btn;
        this.tertiary = store;
    }

    /**
     * Kind 1 describes the record's class for reflection. quaternary holds a one-element type list
     * and tertiary the ClassInfo with case-insensitive names. secondary is the output builder, and
     * primary an ActionDispatcher over the record. A null record throws NullPointerException at
     * getClass.
     */
    public MultiRoleHelper(Object record, StringBuilder output) {
        this.kind = 1;
        Class recordClass = record.getClass();
        this.quaternary = Arrays.asList(new Type[]{recordClass});
        this.tertiary = com.google.api.client.util.ClassInfo.of(recordClass, true);
        this.secondary = output;
        this.primary = new ActionDispatcher(record);
    }

    /**
     * Synchronized, so concurrent first calls create only one kind 0 instance; later calls return
     * that same object.
     */
    public static synchronized MultiRoleHelper getInstance() {
        if (instance == null) {
            instance = new MultiRoleHelper(0);
        }
        return instance;
    }

    /**
     * Calls the BluetoothGatt method named refresh by reflection. getMethod throws
     * NoSuchMethodException when the method is absent rather than returning null, so a missing
     * method, like any failed call, ends in the catch and is only logged.
     */
    public static void refreshGatt(BluetoothGatt gatt) {
        try {
            Log.e("h", "refresh start");
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                boolean result = ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
                Log.e("h", "refresh done " + result);
            }
        } catch (Exception ex) {
            Log.e("h", "An exception occured while refreshing device");
        }
    }

    /**
     * Scans the list under its lock and returns the gatt of the first connection whose device
     * address equals the argument. A null address returns null without taking the lock.
     */
    public BluetoothGatt findGattByAddress(String address) {
        if (address == null) {
            return null;
        }
        synchronized (secondary) {
            for (GattConnection conn : (ArrayList<GattConnection>) secondary) {
                BluetoothGatt gatt = conn.gatt;
                if (address.equals(gatt.getDevice().getAddress())) {
                    return gatt;
                }
            }
        }
        return null;
    }

    /**
     * Wrappers are matched by identity of the action mode, so repeated calls for one mode get the
     * same wrapper; a mode not yet seen appends a new wrapper to the list.
     */
    public ActionModeWrapper getOrCreateWrapper(androidx.appcompat.view.ActionMode callback) {
        ArrayList wrappers = (ArrayList) tertiary;
        int size = wrappers.size();
        for (int i = 0; i < size; ++i) {
            ActionModeWrapper mw = (ActionModeWrapper) wrappers.get(i);
            if (mw != null && mw.actionMode == callback) {
                return mw;
            }
        }
        ActionModeWrapper newWrapper = new ActionModeWrapper((Context) secondary, callback);
        wrappers.add(newWrapper);
        return newWrapper;
    }

    /**
     * Reads the body of the connection in tertiary as UTF-8, line by line, appending "\n" after
     * every line, so "a\r\nb" comes back as "a\nb\n". The reader is closed in finally, or the raw
     * stream when no reader was made. An IOException returns whatever lines were read before it.
     */
    public String readResponseBody() {
        String result = "";
        try {
            InputStream inputStream = ((HttpURLConnection) tertiary).getInputStream();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while (true) {
                    String buf = br.readLine();
                    if (buf == null) {
                        break;
                    }
                    result += buf + "\n";
                }
            } catch (UnsupportedEncodingException ex) {
                // ignore
            } finally {
                if (br != null) {
                    br.close();
                } else {
                    inputStream.close();
                }
            }
        } catch (IOException ex) {
            // keep what was read so far
        }
        return result;
    }

    /**
     * Caches the answer in tertiary as a Boolean on the first call, so later calls reuse it
     * whatever context they pass. A check result of 0 is the granted value.
     */
    public boolean checkNetworkStatePermission(Context context) {
        if (tertiary == null) {
            tertiary = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == 0;
        }
        if (!(Boolean) tertiary) {
            Log.isLoggable("FirebaseInstanceId", 3);
        }
        return (Boolean) tertiary;
    }

    /**
     * True while any tracked connection still has active set; connectGatt sets it and
     * clearFlagByAddress clears it.
     */
    public boolean anyFlagSet() {
        synchronized (secondary) {
            for (GattConnection conn : (ArrayList<GattConnection>) secondary) {
                if (conn.active) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same first-call caching as the network-state check, kept in secondary instead.
     */
    public boolean checkWakeLockPermission(Context context) {
        if (secondary == null) {
            secondary = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == 0;
        }
        if (!(Boolean) secondary) {
            Log.isLoggable("FirebaseInstanceId", 3);
        }
        return (Boolean) secondary;
    }

    /**
     * Passes the framework callback this mode's wrapper and a compat wrapper of the item, and
     * returns the callback's answer.
     */
    public boolean dispatchActionItem(androidx.appcompat.view.ActionMode callback, MenuItem item) {
        ActionModeWrapper mw = getOrCreateWrapper(callback);
        MenuItem compatItem = new MenuItemWrapperICS((Context) secondary, (SupportMenuItem) item);
        ActionMode.Callback acb = (ActionMode.Callback) primary;
        return acb.onActionItemClicked(mw, compatItem);
    }

    /**
     * Menu wrappers are cached per SupportMenu, so repeated calls reuse the same wrapper.
     */
    public boolean createActionMode(androidx.appcompat.view.ActionMode callback, SupportMenu menu) {
        ActionModeWrapper mw = getOrCreateWrapper(callback);
        SimpleArrayMap menus = (SimpleArrayMap) quaternary;
        Menu wrapped = (Menu) menus.getOrDefault(menu, null);
        if (wrapped == null) {
            wrapped = new MenuWrapperICS((Context) secondary, menu);
            menus.put(menu, wrapped);
        }
        return ((ActionMode.Callback) primary).onCreateActionMode(mw, wrapped);
    }

    /**
     * Writes or measures the multipart body. With a null output nothing is written, but the byte
     * count is still worked out, which postMultipart uses for fixed-length streaming. Each part
     * opens with "--", the boundary, CRLF and a Content-Disposition header. A file part adds a
     * filename and an octet-stream Content-Type, then its bytes, then the next delimiter.
     */
    public int writeMultipartBody(DataOutputStream output) throws IOException {
        int totalBytes = 0;
        ArrayList<FileEntry> entries = (ArrayList<FileEntry>) quaternary;
        int size = entries.size();
        StringBuilder line = null;

        for (int i = 0; i < size; ++i) {
            FileEntry entry = entries.get(i);
            if (line == null) line = new StringBuilder();
            line.append("--").append((String) primary).append("\r\n");
            line.append("Content-Disposition: form-data; name=\"").append(entry.title);

            // A text part's value is appended to the pending line and goes out with the next
            // flush, so consecutive text parts share one write.
            if (entry.stream == null) {
                // text field
                line.append("\"\r\n\r\n").append(entry.path).append("\r\n");
            } else {
                // file upload
                line.append("\"; filename=\"").append(entry.path).append("\"").append("\r\n");
                line.append("Content-Type: application/octet-stream\r\n\r\n");

                // Pending header text is flushed before the file bytes, so the bytes go out in the
                // same order in which they are counted.
                byte[] buf = line.toString().getBytes("UTF-8");
                line = null;
                totalBytes += buf.length;
                if (output != null) {
                    output.write(buf);
                }
                InputStream fis = entry.stream;
                // available() gives the file's byte count in the measuring pass and sizes each
                // read in the writing pass.
                int available = fis.available();
                totalBytes += available;
                if (output != null) {
                    // Reads are capped at 1 MiB, so a stream reporting 3,145,728 available bytes
                    // is copied in three 1,048,576-byte chunks. When available() reaches 0 the
                    // read length becomes 0, read returns 0 and the loop stops.
                    int maxBufferSize = 1024 * 1024;
                    int bufferSize = Math.min(available, maxBufferSize);
                    byte[] b = new byte[bufferSize];
                    int read = fis.read(b, 0, bufferSize);
                    while (read > 0) {
                        output.write(b, 0, read);
                        bufferSize = Math.min(fis.available(), maxBufferSize);
                        read = fis.read(b, 0, bufferSize);
                    }
                }

                // The delimiter after a file part is "\r\n--" plus the boundary. After the last
                // part it ends with "--\r\n", so with a 36-character boundary it is 4 + 36 + 4 =
                // 44 bytes.
                line = Utils.newBuilderPair("\r\n--", (String) primary);
                if (i == size - 1) {
                    line.append("--\r\n");
                } else {
                    line.append("\r\n");
                }
            }
        }

        // Text still pending after the loop is flushed and counted here.
        if (line != null) {
            byte[] buf = line.toString().getBytes("UTF-8");
            totalBytes += buf.length;
            if (output != null) {
                output.write(buf);
            }
        }
        return totalBytes;
    }

    /**
     * Posts the multipart body over the connection made by openConnection. With fixedLength the
     * body is first measured by a pass with a null output and that length is declared; otherwise
     * chunked mode is used. The method and streaming mode are set before getOutputStream, because
     * HttpURLConnection rejects them once connected. Returns the response text for 200 or 201 and
     * null otherwise, reporting through progress when given.
     */
    public String postMultipart(boolean fixedLength, ProgressListener progress) {
        HttpURLConnection conn = (HttpURLConnection) tertiary;
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException ex) {
            if (progress != null) {
                progress.onError("ProtocolException");
            }
            return null;
        }
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", (String) secondary);
        conn.setInstanceFollowRedirects(false);
        try {
            // The measuring pass reads nothing from the file streams, so the writing pass starts
            // from the same stream positions.
            if (fixedLength) {
                int length = writeMultipartBody(null);
                conn.setFixedLengthStreamingMode(length);
            } else {
                conn.setChunkedStreamingMode(0);
            }
        } catch (IOException ex) {
            return null;
        }

        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(conn.getOutputStream());
            writeMultipartBody(dos);
            dos.close();
            // getResponseCode sends the request and waits for the status. A code other than 200 or
            // 201, say 404, is passed to onProgress and then to onError as "code 404".
            int code = conn.getResponseCode();
            if (code != 200 && code != 201) {
                if (progress != null) {
                    progress.onProgress(code);
                    progress.onError("code " + code);
                }
                dos.close();
                return null;
            } else {
                String result = readResponseBody();
                dos.close();
                return result;
            }
        } catch (SocketTimeoutException e) {
            if (progress != null) {
                progress.onError("SocketTimeoutException");
            }
            if (dos != null) {
                try { dos.close(); } catch (IOException ex) {}
            }
        } catch (IOException e) {
            CrashHandler.writeErrorLog("HttpMultiPart#post IOException", e);
            if (progress != null) {
                progress.onError(e.getMessage());
            }
            e.printStackTrace();
            if (dos != null) {
                try { dos.close(); } catch (IOException ex) {}
            }
            if (progress != null) {
                progress.onError("Unknown");
            }
        }
        return null;
    }

    /**
     * The connect work is posted to the handler in primary with no delay, so the GATT connect runs
     * on that handler's thread rather than the caller's.
     */
    public void scheduleConnect(Context context, BluetoothDevice device, BluetoothGattCallback gattCallback) {
        TaskRunner task = new TaskRunner(this, context, device, gattCallback);
        Dispatcher.dispatch((Handler) primary, 0L, task);
    }

    /**
     * Removes the connection from the list without taking the lock itself; removeConnection and
     * closeByAddress call it while holding it. With an adapter in quaternary, it also clears the
     * manager's slot for the address. It then reports the closure with the step flags, the display
     * name and the resolved sensor name, using "" when none resolves.
     */
    public void cleanupConnection(GattConnection conn, BluetoothDevice device) {
        ((ArrayList<GattConnection>) secondary).remove(conn);
        String addr = device.getAddress();
        CallbackAdapter adapter = (CallbackAdapter) quaternary;
        if (adapter != null) {
            String deviceName = conn.sensorName;
            int state = conn.mode;
            int step = conn.flags;
            GattManager gm = adapter.manager;
            LoggerService service = gm.loggerService;
            device.getName();
            gm.clearSlotForAddress(device.getAddress());
            String name = GattManager.resolveSensorName(state, deviceName);
            if (name == null) {
                name = "";
            }
            gm.handleConnectionClosed(device.getAddress(), step, gm.getDeviceDisplayName(device), name);
        }
    }

    /**
     * Matches the gatt by object identity. The removal inside the for-each is followed at once by
     * a return, so the iterator is never advanced after it. The close task is posted to the
     * handler and the connection's flags are returned; 0 means no match.
     */
    public int removeConnection(BluetoothGatt gatt) {
        synchronized (secondary) {
            ArrayList<GattConnection> list = (ArrayList<GattConnection>) secondary;
            for (GattConnection conn : list) {
                if (gatt == conn.gatt) {
                    cleanupConnection(conn, gatt.getDevice());
                    String addr = gatt.getDevice().getAddress();
                    TaskRunner close = new TaskRunner(this, addr, gatt, 3);
                    Dispatcher.dispatch((Handler) primary, 0L, close);
                    return conn.flags;
                }
            }
        }
        return 0;
    }

    /**
     * Turns the class into a key and goes through the set whitelist, so an undeclared type throws
     * MissingDependencyException.
     */
    public java.util.Set getDependencySet(Class type) {
        return getSetByKey(QualifiedKey.of(type));
    }

    /**
     * Only the first connection with that address is changed; a null or unknown address does
     * nothing.
     */
    public void setFlagByAddress(String address, boolean flagOn) {
        if (address == null) {
            return;
        }
        synchronized (secondary) {
            for (Object item : (ArrayList) secondary) {
                GattConnection conn = (GattConnection) item;
                BluetoothGatt gatt = conn.gatt;
                if (address.equals(gatt.getDevice().getAddress())) {
                    conn.flag = flagOn;
                    return;
                }
            }
        }
    }

    /**
     * Finds the connection for this exact gatt object and returns null when it is not tracked.
     * With skipInit only its mode is updated; otherwise its name, flags and reconnect flag are
     * overwritten as well.
     */
    public GattConnection updateConnection(BluetoothGatt gatt, String deviceName, int step, boolean refreshed, int state, boolean skipInit) {
        synchronized (this.secondary) {
            Iterator it = ((ArrayList) this.secondary).iterator();
            while (true) {
                GattConnection conn;
                do {
                    if (!it.hasNext()) {
                        return null;
                    }
                    conn = (GattConnection) it.next();
                } while (gatt != conn.gatt);
                if (!skipInit) {
                    conn.sensorName = deviceName;
                    conn.flags = step;
                    conn.reconnect = refreshed;
                }
                conn.mode = state;
                return conn;
            }
        }
    }

    /**
     * Clears active on the first connection for the address, which can turn anyFlagSet false.
     */
    public void clearFlagByAddress(String address) {
        if (address == null) {
            return;
        }
        synchronized (secondary) {
            for (GattConnection conn : (ArrayList<GattConnection>) secondary) {
                BluetoothGatt gatt = conn.gatt;
                BluetoothDevice device = gatt.getDevice();
                if (address.equals(device.getAddress())) {
                    device.getAddress();
                    device.getName();
                    conn.active = false;
                    return;
                }
            }
        }
    }

    /**
     * Bits 0x1, 0x2, 0x8 and 0x10 of each mask map to the four states in order. For example,
     * sensorState 0x0B marks the first three as supported and the fourth as not.
     */
    public void applyCapabilities(Milestone device) {
        // Worked case for sensorFlags: 0x03 enables the first two states, so the third and fourth
        // are reset, while their supported bits still come only from sensorState. The first state
        // is never reset.
        int mask1 = device.sensorState;
        int mask2 = device.sensorFlags;
        MilestoneState first = (MilestoneState) primary;
        first.supported = (mask1 & 0x1) != 0;
        MilestoneState second = (MilestoneState) secondary;
        second.supported = (mask1 & 0x2) != 0;
        MilestoneState third = (MilestoneState) tertiary;
        third.supported = (mask1 & 0x8) != 0;
        MilestoneState fourth = (MilestoneState) quaternary;
        fourth.supported = (mask1 & 0x10) != 0;

        first.enabled = (mask2 & 0x1) != 0;
        second.enabled = (mask2 & 0x2) != 0;
        if (!second.enabled) {
            second.reset();
        }
        third.enabled = (mask2 & 0x8) != 0;
        if (!third.enabled) {
            third.reset();
        }
        fourth.enabled = (mask2 & 0x10) != 0;
        if (!fourth.enabled) {
            fourth.reset();
        }

        // A battery level below 20 sets belowLimit. 19 is below it, 20 is not.
        first.belowLimit = device.counterFirst < 20;
        second.belowLimit = device.counterSecond < 20;
        third.belowLimit = device.counterThird < 20;
        fourth.belowLimit = device.powerBattery < 20;

        // The first state's values are copied every time; the other three only while enabled, so a
        // disabled state gets no new readings.
        first.primaryValue = device.speed;
        first.secondaryValue = device.averageSpeed;
        first.tertiaryValue = device.maxSpeed;
        if (second.enabled) {
            second.primaryValue = device.cadence;
            second.secondaryValue = device.averageCadence;
            second.tertiaryValue = device.maxCadence;
        }
        if (third.enabled) {
            third.primaryValue = device.heartRate;
            third.secondaryValue = device.averageHeartRate;
            third.tertiaryValue = device.maxHeartRate;
        }
        if (fourth.enabled) {
            fourth.primaryValue = device.power;
            fourth.secondaryValue = device.averagePower;
            fourth.tertiaryValue = device.maxPower;
        }
    }

    @Override
    public Object get(Class type) {
        // Only types in the direct whitelist (primary) may be fetched. The check comes before the
        // wrapped container is asked, so an undeclared type throws even when the container could
        // supply it.
        QualifiedKey key = QualifiedKey.of(type);
        if (!((Set) primary).contains(key)) {
            throw new MissingDependencyException("Attempting to request an undeclared dependency " + type + ".");
        }
        Object inst = ((DependencyContainer) quaternary).get(type);
        // For EventPublisher the wrapped container's instance is still fetched, but a new
        // RestrictedEventPublisher is returned in its place.
        if (type.equals(EventPublisher.class)) {
            EventPublisher pub = (EventPublisher) inst;
            return new RestrictedEventPublisher();
        }
        return inst;
    }

    @Override
    public WriteCallback getWriteCallback(int row, int column) {
        // Plain two-level index into the table built by kind 6; an index outside a row throws
        // ArrayIndexOutOfBoundsException.
        WriteCallback[][] arr = (WriteCallback[][]) quaternary;
        return arr[row][column];
    }

    @Override
    public int getContentLength() {
        // target is cleared before the pass, while writeBody later sets it to the real stream.
        // handler.count after the pass is returned as the length, and any exception gives 0.
        TypedHandler handler = (TypedHandler) secondary;
        try {
            handler.target = null;
            UploaderService.writeUploadBody((UploaderService) quaternary, handler, (String) primary, (FileInputStream) tertiary);
            return handler.count;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getByKey(QualifiedKey key) {
        // Same direct whitelist as get, applied to a ready-made key.
        if (!((Set) primary).contains(key)) {
            throw new MissingDependencyException("Attempting to request an undeclared dependency " + key + ".");
        }
        return ((DependencyContainer) quaternary).getByKey(key);
    }

    @Override
    public Set getSetByKey(QualifiedKey key) {
        // Set requests are checked against tertiary, which holds the injection-0, type-2 entries.
        if (!((Set) tertiary).contains(key)) {
            throw new MissingDependencyException("Attempting to request an undeclared dependency Set<" + key + ">.");
        }
        return ((DependencyContainer) quaternary).getSetByKey(key);
    }

    @Override
    public void connect(BleProfile profile, String address, int timeout, boolean autoReconnect) {
        // Only remembers the profile for getProfile; the address, timeout and reconnect flag are
        // not used.
        primary = profile;
    }

    @Override
    public void close(int reason) {
        // empty
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // kind picks the handler. Kinds 11 and 12 ignore broadcasts for any address other than
        // primary. Kinds 17 to 24, 26 and 28 close the progress dialog and act on the status, and
        // kind 10 restarts a loader. Every other kind falls to the import-result branch. A missing
        // "status" extra reads as -1 and so is handled as a failure.
        int v = kind;
        switch (v) {
            case 12:
                {
                    String address = intent.getStringExtra("address");
                    UUID uuid = (UUID) intent.getSerializableExtra("uuid");
                    int status = intent.getIntExtra("status", -1);
                    if (!address.equals((String) primary)) {
                        return;
                    }
                    if (uuid.equals(CustomUuids.characteristic4022)) {
                        if (status == 0) {
                            // The entries are loaded from the manager once, under the manager's
                            // lock, and kept in the dispatcher's first field. With no registered
                            // sensors the operation fails and stops.
                            if ((ArrayList) ((ActionDispatcher) secondary).first == null) {
                                synchronized ((ComputerManager) quaternary) {
                                    if (((ComputerManager) quaternary).ccSensors == null) {
                                        ((ActionDispatcher) secondary).fail();
                                        return;
                                    }
                                    ((ComputerManager) quaternary).loadEntries((ArrayList) tertiary);
                                    ((ActionDispatcher) secondary).first = ((ComputerManager) quaternary).entries;
                                }
                            }
                            // Entries the manager has already registered are filtered out before
                            // each write. An empty remainder ends the sequence: the dispatcher's
                            // sendSynchronized runs and the receiver unregisters.
                            ComputerManager.filterEntries(((ComputerManager) quaternary).registered, (ArrayList) ((ActionDispatcher) secondary).first);
                            if (!((ArrayList) ((ActionDispatcher) secondary).first).isEmpty()) {
                                boolean ok = ((ComputerManager) quaternary).writeSensor((String) primary, (ArrayList) ((ActionDispatcher) secondary).first);
                                if (!ok) {
                                    ((ActionDispatcher) secondary).fail();
                                }
                            } else {
                                ActionDispatcher ad = (ActionDispatcher) secondary;
                                ad.sendSynchronized();
                                ((LocalReceiverManager) ad.second).unregisterFromSystem();
                            }
                        } else {
                            ((ActionDispatcher) secondary).fail();
                        }
                    } else if (uuid.equals(CustomUuids.characteristic4027)) {
                        // For characteristic 4027 the list is neither reloaded nor filtered: the
                        // remaining entries are written again if any are left, and otherwise the
                        // sequence ends the same way.
                        if (status == 0) {
                            if (!((ArrayList) ((ActionDispatcher) secondary).first).isEmpty()) {
                                boolean ok = ((ComputerManager) quaternary).writeSensor((String) primary, (ArrayList) ((ActionDispatcher) secondary).first);
                                if (!ok) {
                                    ((ActionDispatcher) secondary).fail();
                                }
                            } else {
                                ActionDispatcher ad = (ActionDispatcher) secondary;
                                ad.sendSynchronized();
                                ((LocalReceiverManager) ad.second).unregisterFromSystem();
                            }
                        } else {
                            ((ActionDispatcher) secondary).fail();
                        }
                    }
                    return;
                }
            case 11:
                {
                    String address = intent.getStringExtra("address");
                    UUID uuid = (UUID) intent.getSerializableExtra("uuid");
                    int status = intent.getIntExtra("status", -1);
                    if (!address.equals((String) primary)) {
                        return;
                    }
                    if (uuid.equals(CustomUuids.characteristic4021)) {
                        if (status == 0) {
                            byte[] value = intent.getByteArrayExtra("value");
                            // Status 0 with a first value byte of 0 counts as success at once. Any
                            // other first byte leads to writing the sensor's encoded name and
                            // identity to characteristic 4028, and only a failed write is reported
                            // here.
                            int firstByte = value[0];
                            if (firstByte == 0) {
                                ((SensorSendCallback) secondary).onSuccess();
                            } else {
                                byte[] data = ComputerManager.encodeSensorId(((Sensor) tertiary).name, ((Sensor) tertiary).identity);
                                boolean ok = ((ComputerManager) quaternary).connection.writeCharacteristic((String) primary, CustomUuids.characteristic4028, data);
                                if (!ok) {
                                    ((SensorSendCallback) secondary).onFailure();
                                }
                            }
                        } else {
                            ((SensorSendCallback) secondary).onFailure();
                        }
                    }
                    return;
                }
            case 17:
                {
                    MultiTaskHandler holder = (MultiTaskHandler) quaternary;
                    Context ctx = (Context) holder.context;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) holder.listener);
                    int status = intent.getIntExtra("status", -1);
                    PeripheralViewFactory cb = (PeripheralViewFactory) secondary;
                    // Kind 17 reacts only to failure; on success nothing happens beyond closing
                    // the dialog and unregistering.
                    if (status != 0) {
                        DeviceSettingsView view = cb.screen;
                        view.commandHelper.showSaveError(null);
                    }
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 18:
                {
                    MultiTaskHandler holder = (MultiTaskHandler) quaternary;
                    Context ctx = (Context) holder.context;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) holder.listener);
                    int status = intent.getIntExtra("status", -1);
                    DialogCallback cb = (DialogCallback) secondary;
                    DeviceSettingsView view = (DeviceSettingsView) cb.host;
                    // Kind 18 on success sends the state change with the callback's alert flag; on
                    // failure it passes a SwitchingCallback of mode 16 to the save-error display.
                    if (status == 0) {
                        view.sendStateChange(true, true, cb.showAlert);
                    } else {
                        view.commandHelper.showSaveError(new SwitchingCallback(cb, 16));
                    }
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 19:
                {
                    MultiTaskHandler holder = (MultiTaskHandler) quaternary;
                    Context ctx = (Context) holder.context;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) holder.listener);
                    // Kinds 19 to 23 hand the raw status, including -1, to the listener in
                    // secondary, then unregister.
                    int status = intent.getIntExtra("status", -1);
                    ((IndexListener) secondary).onSelected(status);
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 20:
                {
                    MultiTaskHandler holder = (MultiTaskHandler) quaternary;
                    Context ctx = (Context) holder.context;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) holder.listener);
                    int status = intent.getIntExtra("status", -1);
                    ((ValueListener) secondary).onValueChanged(status);
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 21:
                {
                    MultiTaskHandler holder = (MultiTaskHandler) quaternary;
                    Context ctx = (Context) holder.context;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) holder.listener);
                    int status = intent.getIntExtra("status", -1);
                    ((IndexCallback) secondary).onSelected(status);
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 22:
                {
                    MultiTaskHandler holder = (MultiTaskHandler) quaternary;
                    Context ctx = (Context) holder.context;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) holder.listener);
                    int status = intent.getIntExtra("status", -1);
                    ((SelectListener) secondary).onSelect(status);
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 23:
                {
                    MultiTaskHandler holder = (MultiTaskHandler) quaternary;
                    Context ctx = (Context) holder.context;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) holder.listener);
                    int status = intent.getIntExtra("status", -1);
                    ((IndexSelectionListener) secondary).onSelected(status);
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 24:
                {
                    MultiTaskHandler holder = (MultiTaskHandler) quaternary;
                    Context ctx = (Context) holder.context;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) holder.listener);
                    int status = intent.getIntExtra("status", -1);
                    DestinationViewFactory cb = (DestinationViewFactory) secondary;
                    if (status != 0) {
                        cb.owner.navigationPresenter.showSaveError(null);
                    }
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 10:
                {
                    // Kind 10 passes the broadcast extras as the arguments for restarting loader 5
                    // with a new ActivityLoader, then unregisters; no dialog is involved.
                    FileTransferTask task = (FileTransferTask) quaternary;
                    Context ctx = (Context) task.context;
                    Bundle args = intent.getExtras();
                    ActivityLoader lc = new ActivityLoader(this, ctx, 1);
                    ((LoaderManagerDelegate) task.target).restartLoader(5, args, lc);
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 26:
                {
                    MultiTaskHandler holder = (MultiTaskHandler) quaternary;
                    Context ctx = (Context) holder.context;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) holder.listener);
                    int status = intent.getIntExtra("status", -1);
                    SpeedUnitView view = ((IndexedHolder) secondary).owner;
                    // Kind 26 goes back one page in the parent flipper on success; on failure it
                    // shows the save-to-cc error message with an IndexedHolder of mode 1.
                    if (status == 0) {
                        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, false, false, false);
                    } else {
                        IndexedHolder cb = new IndexedHolder(view, 1);
                        view.host.showMessage(R.string.mes_saving_to_cc_error, cb);
                    }
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            case 28:
                {
                    // Kind 28 takes its context and fragment manager from an ActionHost rather
                    // than a MultiTaskHandler.
                    ActionHost host = (ActionHost) quaternary;
                    Context ctx = (Context) host.target;
                    ((ProgressDialogFragment) primary).dismissIn(ctx, (FragmentManagerDelegate) host.state);
                    int status = intent.getIntExtra("status", -1);
                    ((PageListener) secondary).onPageChanged(status);
                    ((LocalReceiverManager) tertiary).unregisterFromSystem();
                    return;
                }
            default:
                {
                    ((LocalReceiverManager) primary).unregisterFromSystem();
                    int status = intent.getIntExtra("status", -1);
                    if (status == 0) {
                        // On success the ride state's count is reset and the callback's mode picks
                        // what follows. Mode 17 sends ACTION_CHANGE_TO_ACTIVITY_LIST as a local
                        // broadcast. Any other mode refreshes the import view and reloads its trip
                        // list.
                        RideState.INSTANCE.count = 0;
                        SwitchingCallback sc = (SwitchingCallback) secondary;
                        switch (sc.mode) {
                            case 17:
                                Intent activityList = new Intent("ACTION_CHANGE_TO_ACTIVITY_LIST");
                                AndroidCompatHelper.getLocalBroadcaster(((ActionClickListener8) sc.target).owner.getContext()).sendBroadcast(activityList);
                                break;
                            default:
                                ImportButtonHelper view = (ImportButtonHelper) ((ClickHandler3) sc.target).target;
                                view.notifyFilesChanged();
                                view.applyState(true, false, false);
                                view.store.loadTripList();
                                break;
                        }
                    }
                    ProgressDialogFragment dialog = (ProgressDialogFragment) tertiary;
                    MultiTaskHandler holder2 = (MultiTaskHandler) quaternary;
                    // The progress dialog is closed in both outcomes. Success then shows a summary
                    // dialog that cannot be cancelled, and failure shows the load error.
                    dialog.dismissIn((Context) holder2.context, (FragmentManagerDelegate) holder2.listener);
                    if (status == 0) {
                        Context ctx = (Context) holder2.context;
                        String msg = ctx.getString(R.string.mes_import_summary_success);
                        MessageDialogFragment newDialog = new MessageDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("message", msg);
                        newDialog.setArguments(args);
                        newDialog.setCancelable(false);
                        newDialog.showMessageIn(ctx, (FragmentManagerDelegate) holder2.listener);
                    } else {
                        MultiTaskHandler.showLoadError(holder2);
                    }
                    return;
                }
        }
    }

    @Override
    public void disconnect2(int reason) {
        // empty
    }

    @Override
    public NotifyCallback getNotifyCallback(int row, int column) {
        // Same two-level indexing as getWriteCallback, over the tertiary table.
        NotifyCallback[][] arr = (NotifyCallback[][]) tertiary;
        return arr[row][column];
    }

    @Override
    public void onToggled(boolean on) {
        NotificationSettingsView view = (NotificationSettingsView) quaternary;
        // Switching on without notification-listener access prompts for that access and flips the
        // switch back, so nothing is saved; switching off skips this check and is saved.
        if (on && !AndroidCompatHelper.isNotificationListenerEnabled(view.getContext())) {
            NotificationSettingsView.promptNotificationListener(view);
            SlideSwitch sw = (SlideSwitch) secondary;
            sw.setChecked(false);
            return;
        }
        String name = (String) primary;
        SettingsStore store = (SettingsStore) tertiary;
        // Saves the new value under the key in primary, then clears the accounts held by the
        // view's model.
        Utils.saveBoolean(store.prefs, name, on);
        // the watched apps go to the service as the Gmail switch sends them (SettingSyncTask kind 8)
        ((AccountService) view.model).clearAccounts();
    }

    @Override
    public ValueProvider getProvider(Class type) {
        // Turns the class into a key and goes through the provider whitelist.
        return getProviderByKey(QualifiedKey.of(type));
    }

    @Override
    public ReadCallback getReadCallback(int row, int column) {
        ReadCallback[][] arr = (ReadCallback[][]) secondary;
        return arr[row][column];
    }

    @Override
    public ValueProvider getProviderByKey(QualifiedKey key) {
        // Provider requests are checked against secondary, which holds the entries whose injection
        // is neither 0 nor 2 and whose type is not 2.
        if (!((Set) secondary).contains(key)) {
            throw new MissingDependencyException("Attempting to request an undeclared dependency Provider<" + key + ">.");
        }
        return ((DependencyContainer) quaternary).getProviderByKey(key);
    }

    @Override
    public void writeBody(DataOutputStream output) throws IOException {
        // Resets the count and payload buffer first, so a pass run earlier, such as
        // getContentLength, does not add to this one, then points the handler at the real stream.
        TypedHandler handler = (TypedHandler) secondary;
        handler.count = 0;
        ((StringBuilder) handler.payload).setLength(0);
        handler.target = output;
        UploaderService.writeUploadBody((UploaderService) quaternary, handler, (String) primary, (FileInputStream) tertiary);
    }

    @Override
    public int getState() {
        // Returns a fixed 0, and setState ignores its argument, so the reported state never
        // changes.
        return 0;
    }

    @Override
    public void setState(int state) {
        // empty
    }

    @Override
    public BleProfile getProfile() {
        return (BleProfile) primary;
    }

    /**
     * A null file makes a text part whose value is the text itself; with a file, the value is sent
     * as the filename and the stream supplies the bytes.
     */
    public void addPart(String name, String value, FileInputStream file) {
        FileEntry fe = new FileEntry();
        fe.title = name;
        fe.path = value;
        fe.stream = file;
        ((ArrayList) quaternary).add(fe);
    }

    /**
     * Empties the part list without closing the parts' streams.
     */
    public void clearParts() {
        ((ArrayList) quaternary).clear();
    }

    /**
     * Hands on the instance's id and token. The instance id library stores the token record
     * itself, so the result comes through its public getInstanceId().
     */
    @Override
    public Task then(Object input) {
        // The incoming result is not used; the next task in the chain is the instance id lookup on
        // the object in secondary.
        FirebaseInstanceId instanceId = (FirebaseInstanceId) secondary;
        return instanceId.getInstanceId();
    }

    @Override
    public String toString() {
        // Kind 2 prints the header and payload as a labelled list, for example
        // "MultiRoleHelper{header=H, payload=P}", where H and P are their toString values; other
        // kinds use Object's default.
        switch (kind) {
            case 2:
                {
                    String typeStr = this.getClass().getSimpleName();
                    // The head node is only a placeholder: printing starts at its third link, and
                    // in each node first is the label and second the value.
                    ActionDispatcher headNode = new ActionDispatcher(8, false);
                    headNode.third = new ActionDispatcher(8, false);
                    ((ActionDispatcher) headNode.third).second = (JsonWebSignature.Header) primary;
                    ((ActionDispatcher) headNode.third).first = "header";
                    ((ActionDispatcher) headNode.third).third = new ActionDispatcher(8, false);
                    ((ActionDispatcher) ((ActionDispatcher) headNode.third).third).second = (JsonWebToken.Payload) secondary;
                    ((ActionDispatcher) ((ActionDispatcher) headNode.third).third).first = "payload";
                    StringBuilder buf = new StringBuilder(32);
                    buf.append(typeStr).append('{');
                    String sep = "";
                    for (ActionDispatcher node = (ActionDispatcher) headNode.third; node != null; node = (ActionDispatcher) node.third) {
                        buf.append(sep);
                        sep = ", ";
                        String label = (String) node.first;
                        if (label != null) {
                            buf.append(label).append('=');
                        }
                        buf.append(node.second);
                    }
                    return buf.append('}').toString();
                }
            default:
                return super.toString();
        }
    }

    /**
     * Resets connected and flag, marks the connection active and stamps the connect time with
     * elapsedRealtime, which is not affected by wall-clock changes. The lock on the status record
     * keeps its name and value read together.
     */
    public void connectGatt(LoggerService context, GattConnection conn, BluetoothDevice device, BluetoothGattCallback callback) {
        conn.connected = false;
        conn.flag = false;
        conn.active = true;
        conn.connectTime = SystemClock.elapsedRealtime();
        String addr = device.getAddress();
        NamedValueWriter btInfo = (NamedValueWriter) tertiary;
        String lastAddress = btInfo.name;
        int btState;
        // the transport-aware connect is used when the last status for this address was 133
        synchronized (btInfo) {
            btState = ((addr == null || !addr.equals(((NamedValueWriter) tertiary).name)) ? 0 : (((NamedValueWriter) tertiary).value == 133 ? 1 : 0));
        }
        // connectGatt with a transport argument exists from API 23; otherwise the default connect
        // is used.
        if (Build.VERSION.SDK_INT >= 23 && btState == 1) {
            conn.gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            conn.gatt = device.connectGatt(context, false, callback);
        }
    }

    /** @return true on success, false on IOException */
    public boolean openConnection(int timeout, String url) throws MalformedURLException {
        // A malformed URL throws before anything is stored, and an IOException returns false with
        // tertiary unchanged. openConnection only creates the connection object; the request goes
        // out during postMultipart.
        URL urlObj = new URL(url);
        try {
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            tertiary = conn;
            conn.setReadTimeout(timeout);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Needs a prior successful openConnection; since tertiary is cleared, the next post needs
     * another openConnection.
     */
    public void disconnect() {
        ((HttpURLConnection) tertiary).disconnect();
        tertiary = null;
    }

    public void closeByAddress(String address) {
        if (address == null) {
            return;
        }
        synchronized (secondary) {
            for (GattConnection conn : (ArrayList<GattConnection>) secondary) {
                BluetoothGatt gatt = conn.gatt;
                if (address.equals(gatt.getDevice().getAddress())) {
                    // A connected link is only asked to disconnect and stays in the list; an
                    // unconnected one is removed, reported and closed at once, and the loop
                    // returns straight after the removal.
                    if (conn.connected) {
                        gatt.disconnect();
                    } else {
                        BluetoothGatt g = conn.gatt;
                        BluetoothDevice device = g.getDevice();
                        cleanupConnection(conn, device);
                        g.close();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Returns the first nonzero pendingState in list order, or 0 when none is pending or the list
     * is empty.
     */
    public int findPendingState() {
        synchronized (secondary) {
            for (GattConnection conn : (ArrayList<GattConnection>) secondary) {
                int state = conn.pendingState;
                if (state != 0) {
                    return state;
                }
            }
            return 0;
        }
    }

    /**
     * Matches the gatt by object identity under the list lock; returns null when it is not
     * tracked.
     */
    public GattConnection findConnection(BluetoothGatt gatt) {
        synchronized (secondary) {
            for (GattConnection conn : (ArrayList<GattConnection>) secondary) {
                if (gatt == conn.gatt) {
                    return conn;
                }
            }
        }
        return null;
    }

}
