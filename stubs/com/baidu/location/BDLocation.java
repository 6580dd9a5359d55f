// Stand-in for Baidu's BDLocation: one fix (degrees, metres, speed in km/h, local time "yyyy-MM-dd HH:mm:ss"), Parcelable.
package com.baidu.location;

import android.os.Parcel;
import android.os.Parcelable;

public class BDLocation implements Parcelable {
    public static final int TypeGpsLocation = 61;

    double latitude, longitude, altitude;
    float speed, direction, radius;
    boolean hasAltitude, hasSpeed, hasRadius;
    String time, city;
    int locType;

    public BDLocation() {
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDirection() {
        return direction;
    }

    public float getRadius() {
        return radius;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public boolean hasSpeed() {
        return hasSpeed;
    }

    public boolean hasRadius() {
        return hasRadius;
    }

    public String getTime() {
        return time;
    }

    public String getCity() {
        return city;
    }

    public int getLocType() {
        return locType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(altitude);
        out.writeFloat(speed);
        out.writeFloat(direction);
        out.writeFloat(radius);
        out.writeBooleanArray(new boolean[] {hasAltitude, hasSpeed, hasRadius});
        out.writeString(time);
        out.writeString(city);
        out.writeInt(locType);
    }

    public static final Parcelable.Creator<BDLocation> CREATOR = new Parcelable.Creator<BDLocation>() {
        @Override
        public BDLocation createFromParcel(Parcel in) {
            BDLocation location = new BDLocation();
            location.latitude = in.readDouble();
            location.longitude = in.readDouble();
            location.altitude = in.readDouble();
            location.speed = in.readFloat();
            location.direction = in.readFloat();
            location.radius = in.readFloat();
            boolean[] has = new boolean[3];
            in.readBooleanArray(has);
            location.hasAltitude = has[0];
            location.hasSpeed = has[1];
            location.hasRadius = has[2];
            location.time = in.readString();
            location.city = in.readString();
            location.locType = in.readInt();
            return location;
        }

        @Override
        public BDLocation[] newArray(int size) {
            return new BDLocation[size];
        }
    };
}
