package playservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.zzf;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's maps module, the renderer that Play services loads into the maps library
 * on a phone and that can't run under Robolectric. It is not a map: the library's loader
 * (internal.zzca) hands out this module, whose map keeps what the app adds (markers and route
 * lines as their options), its camera and listeners, answers map-ready at once, and draws the
 * route lines on a white ground for a snapshot. Registered for every test in robolectric.properties.
 */
@Implements(className = "com.google.android.gms.maps.internal.zzca")
public class MapsModule implements InvocationHandler {

    /** The shapes on the maps made so far, as their options; removed shapes leave. */
    public static final List<Object> shapes = new ArrayList<>();
    /** The listeners the app set on the last map, by the delegate's setter name. */
    public static final Map<String, Object> listeners = new HashMap<>();

    final String kind;
    Object state;
    Object tag;

    MapsModule(String kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    @Implementation
    protected static zzf zza(Context context, MapsInitializer.Renderer renderer) {
        return make(zzf.class, "creator", null);
    }

    /** What a user's tap on the map does: the listener set under that setter gets the argument. */
    public static void tap(String setter, Object argument) {
        call(listeners.get(setter), "zzb", argument);
    }

    static <T> T make(Class<T> type, String kind, Object state) {
        return type.cast(Proxy.newProxyInstance(MapsModule.class.getClassLoader(), new Class<?>[]{type}, new MapsModule(kind, state)));
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, false, MapsModule.class.getClassLoader());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = answer(proxy, method, args);
        return result == null ? zero(method.getReturnType()) : result;
    }

    Object answer(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Object arg = args == null ? null : args[0];
        switch (kind + "." + name) {
            case "creator.zze": // the camera update factory
                return make(type("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate"), "camera", null);
            case "creator.zzf": // a map fragment
                return make(type("com.google.android.gms.maps.internal.IMapFragmentDelegate"), "fragment",
                        make(type("com.google.android.gms.maps.internal.IGoogleMapDelegate"), "map", new CameraPosition(new LatLng(0, 0), 2, 0, 0)));
            case "creator.zzj": // the bitmap descriptor factory
                return make(type("com.google.android.gms.internal.maps.zzi"), "icons", null);
            case "icons.zzd": case "icons.zze": case "icons.zzf": case "icons.zzg": case "icons.zzh": case "icons.zzi": case "icons.zzj":
                return ObjectWrapper.wrap(arg == null ? "default" : arg);
            case "camera.newLatLngBounds": case "camera.newLatLngBoundsWithSize":
                return ObjectWrapper.wrap(((LatLngBounds) arg).getCenter());
            case "camera.newLatLngZoom":
                return ObjectWrapper.wrap(new CameraPosition((LatLng) arg, (Float) args[1], 0, 0));
            case "camera.newCameraPosition": case "camera.newLatLng":
                return ObjectWrapper.wrap(arg);
            case "fragment.onCreateView":
                Context context = ((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) arg)).getContext();
                return ObjectWrapper.wrap(new View(context));
            case "fragment.getMap":
                return state;
            case "fragment.isReady":
                return true;
            case "fragment.getMapAsync": // zzar.zzb(map), once the map is there
                new Handler(Looper.getMainLooper()).post(() -> call(arg, "zzb", state));
                return null;
            case "map.getCameraPosition":
                return state;
            case "map.moveCamera": case "map.animateCamera": case "map.animateCameraWithCallback": case "map.animateCameraWithDurationAndCallback":
                Object update = ObjectWrapper.unwrap((IObjectWrapper) arg);
                CameraPosition camera = (CameraPosition) state;
                state = update instanceof CameraPosition ? update : new CameraPosition((LatLng) update, camera.zoom, camera.tilt, camera.bearing);
                if (listeners.get("setOnCameraChangeListener") != null) {
                    call(listeners.get("setOnCameraChangeListener"), "zzb", state);
                }
                return null;
            case "map.addMarker": case "map.addPolyline":
                shapes.add(arg);
                return make(method.getReturnType(), "shape", arg);
            case "map.clear":
                shapes.clear();
                return null;
            case "map.getUiSettings":
                return make(method.getReturnType(), "settings", null);
            case "map.setOnMapLoadedCallback":
                new Handler(Looper.getMainLooper()).post(() -> call(arg, "zzb"));
                return null;
            case "map.snapshot": // zzbu.zzb(bitmap)
                call(arg, "zzb", draw());
                return null;
            default:
                if (kind.equals("shape")) {
                    return shape(proxy, (state instanceof MarkerOptions ? "marker." : "line.") + name, arg);
                }
                if (kind.equals("map") && name.startsWith("setOn")) {
                    listeners.put(name, arg);
                }
                return null;
        }
    }

    /** A marker's or a route line's delegate: only the calls the app makes. */
    Object shape(Object proxy, String call, Object arg) {
        switch (call) {
            case "marker.zzg": case "line.zzh": // hashCode
                return System.identityHashCode(proxy);
            case "marker.zzC": case "line.zzB": // equals
                return proxy == arg;
            case "marker.zzh": case "line.zzi": // getTag
                return ObjectWrapper.wrap(tag);
            case "marker.zzx": case "line.zzx": // setTag
                tag = ObjectWrapper.unwrap((IObjectWrapper) arg);
                return null;
            case "marker.zzj": case "line.zzl": // getId
                return "s" + System.identityHashCode(proxy);
            case "marker.zzn": case "line.zzo": // remove
                shapes.remove(state);
                return null;
            case "marker.zzi":
                return ((MarkerOptions) state).getPosition();
            case "marker.zzd": // getAlpha
                return ((MarkerOptions) state).getAlpha();
            case "marker.zzo": // setAlpha
                ((MarkerOptions) state).alpha((Float) arg);
                return null;
            case "marker.zzl":
                return ((MarkerOptions) state).getTitle();
            case "marker.zzu":
                ((MarkerOptions) state).position((LatLng) arg);
                return null;
            case "line.zzn":
                return ((PolylineOptions) state).getPoints();
            case "line.zzv":
                ((PolylineOptions) state).getPoints().clear();
                ((PolylineOptions) state).addAll((List<LatLng>) arg);
                return null;
            default:
                return null;
        }
    }

    /** The route lines drawn on a white ground, fitted to the snapshot's size. */
    static Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        boolean any = false;
        for (Object shape : shapes) {
            if (shape instanceof PolylineOptions) {
                for (LatLng point : ((PolylineOptions) shape).getPoints()) {
                    bounds.include(point);
                    any = true;
                }
            }
        }
        if (any) {
            LatLngBounds box = bounds.build();
            // one scale for both axes, the route centred, as a map fits its camera to the bounds
            double scale = Math.min(220 / Math.max(box.northeast.longitude - box.southwest.longitude, 1e-6),
                    140 / Math.max(box.northeast.latitude - box.southwest.latitude, 1e-6));
            for (Object shape : shapes) {
                if (shape instanceof PolylineOptions) {
                    PolylineOptions line = (PolylineOptions) shape;
                    Paint paint = new Paint();
                    paint.setColor(line.getColor());
                    paint.setStrokeWidth(Math.max(line.getWidth(), 1));
                    LatLng last = null;
                    for (LatLng point : line.getPoints()) {
                        if (last != null) {
                            canvas.drawLine(x(last, box, scale), y(last, box, scale), x(point, box, scale), y(point, box, scale), paint);
                        }
                        last = point;
                    }
                }
            }
        }
        return bitmap;
    }

    static float x(LatLng point, LatLngBounds box, double scale) {
        return (float) (120 + scale * (point.longitude - box.getCenter().longitude));
    }

    static float y(LatLng point, LatLngBounds box, double scale) {
        return (float) (80 - scale * (point.latitude - box.getCenter().latitude));
    }

    /** Calls the one method of that name on a library callback. */
    static void call(Object target, String name, Object... args) {
        try {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    method.invoke(target, args);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        } else if (type == long.class) {
            return 0L;
        } else if (type == double.class) {
            return 0d;
        }
        return null;
    }
}
