package unnamed;

import com.google.android.gms.common.api.Status;

/** Stand-in for a Play services result that holds only its Status. */
public final class ResultStatus {
    public final Status status;

    public ResultStatus(Status status) {
        this.status = status;
    }
}
