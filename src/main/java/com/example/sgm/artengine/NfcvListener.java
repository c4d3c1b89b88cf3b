package com.example.sgm.artengine;

/*Listener notified when an NfcvEvent is fired*/

public interface NfcvListener {
    /**
     * Called synchronously from NfcvEvent.receiveNfcv.
     */
    public void NfcvReceived(NfcvEvent event);
}
