/*
 * A WifiNetwork that keeps its password encrypted and can be passed between components as a
 * Parcelable. Each instance builds CryptoUtils.EncryptionKeys from a key string.
 * encryptAndStorePassword saves the encrypted form through setPassword, and fetchPlaintextPassword
 * rebuilds and decrypts it with the same keys. Parceling writes the WifiNetwork fields first and
 * the key string last, and the Parcel constructor reads them back in that order.
 */
package com.zensadex.wifire.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.wifire.WifiNetwork;
import com.zensadex.wifire.util.CryptoUtils;
import com.zensadex.wifire.util.DistanceComparator;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;

public class HotSpot extends WifiNetwork implements Parcelable {
    private static String wildFireEnc = "ENCRYPTION_IV_PLACEHOLDER:ENCRYPTION_KEY_PLACEHOLDER";
    /**
     * Built in both constructors, so every instance has keys before any encrypt or decrypt call.
     */
    private CryptoUtils.EncryptionKeys encKeys = null;

    public HotSpot() {
        super.onCreate();
        encKeys = new CryptoUtils.EncryptionKeys(wildFireEnc);
    }

    protected HotSpot(Parcel in) {
        super(in);
        // Assigns the static field, so the string read from a parcel becomes the one used by every
        // HotSpot constructed after it.
        wildFireEnc = in.readString();
        encKeys = new CryptoUtils.EncryptionKeys(wildFireEnc);
    }

    public static final Parcelable.Creator<HotSpot> CREATOR = new Parcelable.Creator<HotSpot>() {
        @Override
        public HotSpot createFromParcel(Parcel in) {
            return new HotSpot(in);
        }

        @Override
        public HotSpot[] newArray(int size) {
            return new HotSpot[size];
        }
    };

    public static ArrayList<HotSpot> distanceSort(ArrayList<HotSpot> list) {
        // Sorts the given list in place and returns the same list object; the anonymous subclass
        // only passes through to DistanceComparator.compare.
        Collections.sort(list, new DistanceComparator() {
            @Override
            public int compare(HotSpot currentHotspot, HotSpot anotherHotspot) {
                return super.compare(currentHotspot, anotherHotspot);
            }
        });

        return list;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void encryptAndStorePassword(String password) {
        // Null or blank passwords, and an encryption failure, leave the stored password unchanged.
        if (password == null || password.trim().length() < 1)
            return;

        CryptoUtils.EncryptedPassword pass = null;
        try {
            pass = CryptoUtils.encrypt(password, encKeys);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        // The password is stored as the EncryptedPassword's string form, which
        // fetchPlaintextPassword passes back to the EncryptedPassword constructor.
        if (pass != null)
            setPassword(pass.toString());
    }

    @Override
    public String fetchPlaintextPassword() {
        if (getPassword() != null) {
            CryptoUtils.EncryptedPassword pass = new CryptoUtils.EncryptedPassword(getPassword());

            String decryptedPassword;
            try {
                decryptedPassword = CryptoUtils.decrypt(pass, encKeys);
                return decryptedPassword;
            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first; the key string must stay last to match the read order in
        // HotSpot(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeString(wildFireEnc);
    }
}
