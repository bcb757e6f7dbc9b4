package com.xiaomi.evreza.endpoint;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.util.Log;

import util.ByteUtils;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The secure element (eSE reader of android.se.omapi): one logical channel to one applet at a time. */
public final class DkSingleton implements SEService.OnConnectedListener {
    public static volatile DkSingleton instance;
    private final SEService seService;
    private final CountDownLatch connected = new CountDownLatch(1);
    private Session session;
    private Channel channel;

    public DkSingleton(Context context) {
        this.seService = new SEService(context, Executors.newSingleThreadExecutor(), this);
    }

    public static DkSingleton getInstance() {
        return instance;
    }

    @Override
    public void onConnected() {
        Log.i("DKF-SE", "se service connected");
        connected.countDown();
    }

    private Reader getReader() throws IOException {
        try {
            connected.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!seService.isConnected()) {
            throw new IOException("se service is not connected");
        }
        for (Reader reader : seService.getReaders()) {
            if (reader.getName().startsWith("eSE") && reader.isSecureElementPresent()) {
                return reader;
            }
        }
        throw new IOException("no eSE reader");
    }

    /** Opens a logical channel to the applet; returns its select response. */
    public synchronized byte[] select(byte[] aid) throws KtsException {
        deselect();
        try {
            session = getReader().openSession();
            channel = session.openLogicalChannel(aid);
        } catch (IOException | NoSuchElementException | SecurityException e) {
            Log.e("DKF-SE", "select failed: " + e.getMessage());
        }
        if (channel == null) {
            deselect();
            throw new KtsException("applet not found: " + ByteUtils.bytesToHex(aid));
        }
        return channel.getSelectResponse();
    }

    /** Sends an APDU on the open channel; the response with its status word, or null. */
    public synchronized byte[] transmit(byte[] apdu, boolean logData) {
        if (channel == null || !channel.isOpen()) {
            Log.e("DKF-SE", "no open channel");
            return null;
        }
        if (logData) {
            Log.i("DKF-SE", "apdu: " + ByteUtils.bytesToHex(apdu));
        }
        try {
            return channel.transmit(apdu);
        } catch (IOException | RuntimeException e) {
            Log.e("DKF-SE", "transmit failed: " + e.getMessage());
            return null;
        }
    }

    public byte[] transceive(byte[] apdu, boolean logData) {
        return transmit(apdu, logData);
    }

    public synchronized void deselect() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (session != null) {
            session.close();
            session = null;
        }
    }

    public void close() {
        deselect();
    }

    public void closeChannel() {
        deselect();
    }
}
