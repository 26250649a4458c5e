package app.broadcast;

import java.io.DataOutputStream;
import java.io.IOException;

import app.core2.RequestBody;
import app.util.TypedHandler;

import com.fenmeno.cycling.service.UploaderService;
import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.TripV3;

/**
 * The form-encoded Strava activity (UploaderService.buildTripQuery) as a request body. The length
 * comes from a run of the same appender with no output target, as DispatchHandler kind 7 does.
 */
public final class FormUrlEncoded implements RequestBody {
    public final TypedHandler handler;
    public final Accounts accounts;
    public final TripV3 trip;
    public final boolean imperial;

    public FormUrlEncoded(TypedHandler handler, Accounts accounts, TripV3 trip, boolean imperial) {
        this.handler = handler;
        this.accounts = accounts;
        this.trip = trip;
        this.imperial = imperial;
    }

    /**
     * Any exception reports 0.
     */
    @Override
    public int getContentLength() {
        TypedHandler handler = this.handler;
        try {
            handler.target = null;
            UploaderService.buildTripQuery(handler, this.accounts, this.trip, this.imperial);
            return handler.count;
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public void writeBody(DataOutputStream out) throws IOException {
        TypedHandler handler = this.handler;
        handler.count = 0;
        ((StringBuilder) handler.payload).setLength(0);
        handler.target = out;
        UploaderService.buildTripQuery(handler, this.accounts, this.trip, this.imperial);
    }
}
