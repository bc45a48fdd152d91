// Plain stand-in for Firebase Dynamic Links (a link service not rebuilt here): the long link is the domain prefix
// with the deep link and the app parameters as query parameters (link, apn, ibi, isi).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Only the long link is built here, on the device; the real builder also has
 * buildShortDynamicLink, which asks the service for a short link.
 */
public final class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) { this.uri = uri; }

    public Uri getUri() { return uri; }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters android;
        private IosParameters ios;

        Builder() {}

        public Builder setLink(Uri link) { this.link = link; return this; }
        public Builder setDomainUriPrefix(String prefix) { this.domainUriPrefix = prefix; return this; }
        public Builder setAndroidParameters(AndroidParameters parameters) { this.android = parameters; return this; }
        public Builder setIosParameters(IosParameters parameters) { this.ios = parameters; return this; }

        public DynamicLink buildDynamicLink() {
            Uri.Builder b = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", String.valueOf(link));
            if (android != null) b.appendQueryParameter("apn", android.packageName);
            if (ios != null) {
                b.appendQueryParameter("ibi", ios.bundleId);
                if (ios.appStoreId != null) b.appendQueryParameter("isi", ios.appStoreId);
            }
            return new DynamicLink(b.build());
        }
    }

    public static final class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) { this.packageName = packageName; }

        public static final class Builder {
            private final String packageName;

            /**
             * Unlike the real class, there is no constructor without arguments that takes the
             * app's own package name.
             */
            public Builder(String packageName) { this.packageName = packageName; }

            public AndroidParameters build() { return new AndroidParameters(packageName); }
        }
    }

    public static final class IosParameters {
        final String bundleId;
        final String appStoreId;

        IosParameters(String bundleId, String appStoreId) { this.bundleId = bundleId; this.appStoreId = appStoreId; }

        public static final class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) { this.bundleId = bundleId; }

            public Builder setAppStoreId(String appStoreId) { this.appStoreId = appStoreId; return this; }

            public IosParameters build() { return new IosParameters(bundleId, appStoreId); }
        }
    }
}
