package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash logging: CrashHandler installed as MainActivity.onCreate installs it. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final List<Throwable> handedOn = new ArrayList<>();
    private File errors;

    @Before
    public void install() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CrashHandler.appContext = ctx;
        CrashHandler.defaultHandler = (thread, throwable) -> handedOn.add(throwable);
        CrashHandler.packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        CrashHandler.handlingCrash = false;
        errors = new File(ctx.getFilesDir(), "errors");
    }

    @Test
    public void aCrashWhileLoggingIsStillHandedOnAndNotLoggedAgain() {
        // The package lookup failed in onCreate: writing the log throws, the platform still gets
        // the crash, and a later crash is not logged again.
        CrashHandler.packageInfo = null;
        RuntimeException first = new RuntimeException("first");
        try {
            new CrashHandler().uncaughtException(Thread.currentThread(), first);
        } catch (NullPointerException expected) {
        }
        CrashHandler.packageInfo = new android.content.pm.PackageInfo();
        RuntimeException second = new RuntimeException("second");
        new CrashHandler().uncaughtException(Thread.currentThread(), second);

        assertEquals(List.of(first, second), handedOn);
        for (File log : errors.listFiles()) {
            assertEquals(-1, new String(readAll(log)).indexOf("second"));
        }
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
