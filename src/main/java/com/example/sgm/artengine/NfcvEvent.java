package com.example.sgm.artengine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/* Event that notifies registered listeners when an NfcV tag is received */
public class NfcvEvent extends EventObject {
    private List<NfcvListener> _listeners = new ArrayList<>();
    public NfcvEvent(Object source)
    {
        super(source);
    }
    public synchronized void receiveNfcv()
    {
        _fireNfcvEvent();
    }
    public synchronized void addNfcvListener(NfcvListener l )
    {
        _listeners.add(l);
    }
    public synchronized void removeNfcvListener(NfcvListener l )
    {
        _listeners.remove(l);
    }
    /**
     * Listeners run while this object's lock is held, over a copy of the list, so a callback may
     * add or remove listeners; the change applies from the next event.
     */
    private synchronized void _fireNfcvEvent()
    {
        NfcvEvent nfcvEvent  = new NfcvEvent(this);
        Iterator<NfcvListener> listeners = new ArrayList<>(_listeners).iterator();
        while( listeners.hasNext() )
        {
            listeners.next().NfcvReceived(nfcvEvent);
        }
    }
}
