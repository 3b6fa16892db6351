// Stand-in for the old support library's android.support.v4.app.NotificationCompat (not served
// here; play-services-base 16 was built against it): the members GoogleApiAvailability calls for
// its error notification, passed on to AndroidX's NotificationCompat, which took its place.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat
{
    public abstract static class Style
    {
        abstract androidx.core.app.NotificationCompat.Style toAndroidx();
    }

    public static class BigTextStyle extends Style
    {
        private final androidx.core.app.NotificationCompat.BigTextStyle style = new androidx.core.app.NotificationCompat.BigTextStyle();

        public BigTextStyle bigText(CharSequence text)
        {
            style.bigText(text);
            return this;
        }

        @Override
        androidx.core.app.NotificationCompat.Style toAndroidx()
        {
            return style;
        }
    }

    public static class Builder
    {
        private final androidx.core.app.NotificationCompat.Builder builder;

        public Builder(Context context)
        {
            builder = new androidx.core.app.NotificationCompat.Builder(context);
        }

        public Builder setLocalOnly(boolean localOnly)
        {
            builder.setLocalOnly(localOnly);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentTitle(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        /**
         * A null style throws NullPointerException here, whereas the support library's setStyle
         * accepts null.
         */
        public Builder setStyle(Style style)
        {
            builder.setStyle(style.toAndroidx());
            return this;
        }

        public Builder setSmallIcon(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setPriority(int priority)
        {
            builder.setPriority(priority);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent)
        {
            builder.addAction(icon, title, intent);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setTicker(CharSequence ticker)
        {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setWhen(long when)
        {
            builder.setWhen(when);
            return this;
        }

        public Builder setChannelId(String channelId)
        {
            builder.setChannelId(channelId);
            return this;
        }

        public Notification build()
        {
            return builder.build();
        }
    }
}
