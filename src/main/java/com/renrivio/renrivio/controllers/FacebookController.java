/*
 * Saves a Bundle's entries to a private app file by copying them into a HashMap and serializing it
 * with Java object streams, and rebuilds a Bundle from that file. Both methods use the same file
 * name, so a save must come before a read. Failures are logged and shown through the return value
 * rather than thrown.
 */
package com.renrivio.renrivio.controllers;

import android.content.Context;
import android.os.Bundle;

import com.bzutils.LogBZ;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class FacebookController {

    public static boolean saveBundleFile(Context context, Bundle bundle){
        boolean status = false;
        HashMap<String, Object> bundleMap = new HashMap<>();
        // Each value must be Serializable, or writeObject throws an IOException and the method
        // returns false.
        for(String key : bundle.keySet()){
            bundleMap.put(key, bundle.get(key));
        }
        FileOutputStream fOut = null;
        try {
            // MODE_PRIVATE overwrites any earlier file, so each save replaces the previous map
            // entirely.
            fOut = context.openFileOutput("RenrivioFacebookBundle.bin", Context.MODE_PRIVATE);
            ObjectOutputStream oOut = new ObjectOutputStream(fOut);
            oOut.writeObject(bundleMap);
            oOut.flush();
            oOut.close();
            // Set only after the write and close finish without error.
            status = true;
        } catch (FileNotFoundException e) {
            LogBZ.getInstance().printStackTrace(e);
        } catch (IOException e) {
            LogBZ.getInstance().printStackTrace(e);
        } finally {
            close(fOut);
        }
        return status;
    }

    public static Bundle getBundleFromFile(Context context){
        Bundle bundle = new Bundle();
        FileInputStream fIn = null;
        try {
            HashMap<String, Object> bundleMap = new HashMap<>();
            fIn = context.openFileInput("RenrivioFacebookBundle.bin");
            ObjectInputStream oIn = new ObjectInputStream(fIn);
            bundleMap = (HashMap) oIn.readObject();
            for(String key : bundleMap.keySet()){
                Object object = bundleMap.get(key);
                // Only HashMap and byte[] values are restored; entries of any other type, such as
                // strings or numbers, are dropped.
                if(object != null && object instanceof HashMap){
                    bundle.putSerializable(key, (HashMap) bundleMap.get(key));
                }else if(object != null && object instanceof byte[]){
                    bundle.putSerializable(key, (byte[]) bundleMap.get(key));
                }
            }
            oIn.close();
        } catch (FileNotFoundException e) {
            LogBZ.getInstance().printStackTrace(e);
        } catch (IOException e) {
            LogBZ.getInstance().printStackTrace(e);
        } catch (ClassNotFoundException e) {
            LogBZ.getInstance().printStackTrace(e);
        } catch (Exception e){
            LogBZ.getInstance().printStackTrace(e);
        } finally {
            close(fIn);
        }
        // On failure the bundle is empty or holds only the entries added before the error.
        return bundle;
    }

    /**
     * Logs close errors instead of throwing them, so cleanup in finally never replaces the
     * caller's result.
     */
    private static void close(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            LogBZ.getInstance().printStackTrace(e);
        }
    }
}
