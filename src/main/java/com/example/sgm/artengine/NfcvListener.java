package com.example.sgm.artengine;

/*Listener notified when an NfcvEvent is fired*/

public interface NfcvListener {
    /**
     * Called synchronously from NfcvEvent.receiveNfvc.
     */
    public void NfcvReceived(NfcvEvent event);
}
