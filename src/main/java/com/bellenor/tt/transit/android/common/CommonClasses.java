/*
 * Holds small types shared across screens. LocWithZoom is a location with a zoom level that writes
 * itself to ApiDataIO and reads itself back, and converts to and from a map camera position. The
 * two interfaces cover views that save their own state and listeners to a products dialog, which
 * reports one of three result codes.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.google.android.gms.maps.model.CameraPosition;

public class CommonClasses {
    public static class LocWithZoom extends ApiBase.ApiParcelable {
        /**
         * Rebuilds instances from an ApiDataInput through the reading constructor; newArray serves
         * readers that need typed arrays.
         */
        public static final ApiBase.ApiCreator<LocWithZoom> CREATOR = new ApiBase.ApiCreator<LocWithZoom>() {
            @Override
            public LocWithZoom create(ApiDataIO.ApiDataInput in) {
                return new LocWithZoom(in);
            }

            @Override
            public LocWithZoom[] newArray(int size) {
                return new LocWithZoom[size];
            }
        };

        private final LocPoint locPoint;
        private final float zoom;
        /**
         * A derived cache: it is not saved, compared or hashed, so a restored or equal instance
         * builds its own on first use.
         */
        private CameraPosition cameraPosition;

        public LocWithZoom(LocPoint locPoint, float zoom) {

            this.locPoint = locPoint;
            this.zoom = zoom;
        }

        /**
         * Reads must follow the order save writes, location first and then zoom; swapping either
         * side breaks restore.
         */
        public LocWithZoom(ApiDataIO.ApiDataInput in) {
            locPoint = in.readObject(LocPoint.CREATOR);
            zoom = in.readFloat();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(locPoint, flags);
            out.write(zoom);
        }

        public LocPoint getLocPoint() {
            return locPoint;
        }
        public float getZoom() {
            return zoom;
        }

        @Override
        public int hashCode() {
            int hash = 17;

            // Each step multiplies by 29 before adding the next part. Two instances that differ
            // only in zoom bits thus get different hashes.
            hash = 29 * hash + EqualsUtils.hashCodeCheckNull(locPoint);
            hash = 29 * hash + Float.floatToIntBits(this.zoom);

            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof LocWithZoom)) {
                return false;
            }

            LocWithZoom other = (LocWithZoom)obj;

            return other != null
                    && EqualsUtils.equalsCheckNull(locPoint, other.locPoint)
                    && zoom == other.zoom;
        }

        public CameraPosition getCameraPosition() {
            if (cameraPosition == null) {
                // Built once from the location and zoom alone and then reused, since both fields
                // are final.
                cameraPosition = CameraPosition.builder().target(LocationUtils.createLatLng(locPoint)).zoom(zoom).build();
            }
            return cameraPosition;
        }

        public static LocWithZoom fromCameraPosition(CameraPosition cameraPosition) {
            // Only target and zoom are kept, so bearing and tilt of the given camera position are
            // dropped.
            return new LocWithZoom(LocationUtils.createLocPoint(cameraPosition.target), cameraPosition.zoom);
        }
    }

    public interface ICustomRestorableView {
        ApiBase.IApiParcelable createSavedState();
        void restoreSavedState(ApiBase.IApiParcelable state);
    }

    public interface IProductsDialogListener {
        /**
         * The codes a products dialog passes to onProductsDialogDismiss as res, together with the
         * dialog's tag.
         */
        public static final int RESULT_CANCEL = 0;
        public static final int RESULT_PURCHASE = 1;
        public static final int RESULT_SKIP = 2;

        public void onProductsDialogDismiss(String tag, int res);
    }
}
