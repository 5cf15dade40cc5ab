/*
 * Wraps native GSM codec routines from the gsm_jni library, adding validation and logging through
 * an AppConstants agent. init loads the library and sets the instance up as either an encoder or a
 * decoder. encode and decode then refuse to run unless init has succeeded and the direction
 * matches. Both check input and output lengths against fixed bounds and return 0 on any rejection,
 * out-of-range native result or caught exception; otherwise they return the native call's length.
 */
package com.lanmelio.mizudroid.sipstack;

import app.tasks.AppConstants;

public class gsmnative {

    private native int initex(int encoder);
    private native int encodeex(byte[] data, int dataLen, byte[] outdata);
    private native int decodeex(byte[] data, int dataLen, byte[] outdata);
    public AppConstants agent;
    /**
     * Defaults to true until init records the chosen direction.
     */
    public boolean encoder;
    public boolean initialized;

    public gsmnative(AppConstants _agent) {
        encoder = true;
        initialized = false;
        agent = _agent;
    }

    /**
     * Input must be 320 to 9000 bytes, and a native result outside 32 to 9000 is logged and
     * replaced with 0. For example, a 320-byte frame giving 33 passes, while a result of 0 fails.
     */
    public final int encode(byte[] data, int dataLen, byte[] outdata) {
        int ret = 0;
        try {
            if (!initialized)
                agent.log(3, "ERROR,gsm using unitialized codec  on encode", false);
            else if (!encoder)
                agent.log(3, "ERROR,gsm using encoder on decoder codec", false);
            else if (dataLen >= 320 && dataLen <= 9000){
                ret = encodeex(data, dataLen, outdata);
                if (ret < 32 || ret > 9000) {
                    if (outdata != null)
                        agent.log(3, "ERROR,invalid pcm to gsm packet length2 " + Integer.toString(ret) + " " + Integer.toString(outdata.length), false);
                    else
                        agent.log(3, "ERROR,invalid pcm to gsm packet length2 " + Integer.toString(ret), false);
                    ret = 0;
                }
            }
            else {
                agent.log(3, "ERROR,invalid pcm to gsm packet length " + Integer.toString(dataLen), false);
                ret = 0;
            }
        }
        catch(Exception e) {
            agent.logException(3, "gsmencode",e);
            ret = 0;
        }

        return ret;
    }

    /**
     * Mirrors encode with the bounds reversed: input must be 32 to 3000 bytes, and the result must
     * fall between 320 and 9000.
     */
    public final int decode(byte[] data, int dataLen, byte[] outdata) {
        int ret = 0;
        try {
            if (!initialized)
                agent.log(3, "ERROR,gsm using unitialized codec on decode", false);
            else if (encoder)
                agent.log(3, "ERROR,gsm using decoder on encoder codec", false);
            else if (dataLen >= 32 && dataLen <= 3000){
                ret = decodeex(data, dataLen, outdata);
                if (ret < 320 || ret > 9000) {
                    if (outdata != null)
                        agent.log(3, "ERROR,invalid gsm to pcm packet length 2 " + Integer.toString(ret) + " " + Integer.toString(outdata.length), false);
                    else
                        agent.log(3, "ERROR,invalid gsm to pcm packet length 2 " + Integer.toString(ret), false);
                    ret = 0;
                }
            }
            else {
                agent.log(3, "ERROR,invalid gsm to pcm packet length " + Integer.toString(dataLen), false);
                ret = 0;
            }
        }
        catch(Exception e) {
            agent.logException(3, "gsmdecode",e);
            ret = 0;
        }

        return ret;
    }

    /**
     * Only a positive initex result sets initialized, and nothing here resets it, so a failed
     * later init after an earlier success still returns true.
     */
    public final boolean init(boolean encod) {
        try {
            int ret;
            encoder = encod;
            System.loadLibrary("gsm_jni");
            if (encod)
                ret = initex(1);
            else
                ret = initex(0);
            if (ret > 0) {
                initialized = true;
                agent.log(3, "EVENT,gsm init ok", false);
            }
            else
                agent.log(2, "ERROR,gsm init failed", false);
        }
        catch(Exception e) {
            agent.logException(3, "gsm", e);
        }

        return initialized;
    }

}
