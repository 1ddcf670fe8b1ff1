package com.cynorio.socket.handler;

import android.os.Handler;
import android.os.Looper;

import com.cynorio.App;

import java.io.IOException;

import org.msgpack.MessagePack;
import org.msgpack.template.Template;

/**
 * Decodes a packet body with msgpack, through the payload class or a template, and hands it to
 * handle(T). Handlers run on the thread that dispatches the packet, the socket's reader thread.
 */
public abstract class AbstractPacketHandler<T> {

    /**
     * One MessagePack instance is shared by every handler, along with its template registry.
     */
    private static final MessagePack MSGPACK = new MessagePack();
    /**
     * The single-byte msgpack encoding of nil.
     */
    private static final byte NIL = (byte) 0xc0;

    protected App app;
    private final Class<T> dataClass;
    private final Template<T> template;

    public AbstractPacketHandler(App app, Class<T> dataClass) {
        this.app = app;
        this.dataClass = dataClass;
        this.template = null;
    }

    public AbstractPacketHandler(App app, Template<T> template) {
        this.app = app;
        this.dataClass = null;
        this.template = template;
    }

    public abstract void handle(T data);

    /**
     * An empty or nil body reaches handle(T) as null.
     */
    public void handle(byte[] body) throws IOException {
        T data = null;
        // A one-byte nil body is not decoded, so every handle(T) must accept null.
        if (body != null && body.length > 0 && !(body.length == 1 && body[0] == NIL)) {
            // Exactly one of template and dataClass is set; the template form serves list
            // payloads.
            data = template != null ? MSGPACK.read(body, template) : MSGPACK.read(body, dataClass);
        }
        handle(data);
    }

    String getString(int resId) {
        return app.getString(resId);
    }

    void runOnUiThread(Runnable runnable) {
        // Handlers run on the reader thread, so UI work goes through the main looper; a new
        // Handler is made per call.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
