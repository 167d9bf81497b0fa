/*
 * Blocks or restores all keyboard input for the application through one shared dispatcher
 * registered with the current KeyboardFocusManager. disableKeys adds it and enableKeys removes
 * that same instance, and the singleton is created on the first getInstance call.
 */
package org.drareria.tpv.util;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

public class KeyEvents {

    private static KeyboardFocusManager m_kmanager;
    private static KeyEvents instance = null;
    
    private KeyEvents(){
        m_kmanager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    }
    
    public static KeyEvents getInstance(){
        if (instance==null){
            instance = new KeyEvents();
        }
        return instance;
    }

    public void disableKeys(){
        m_kmanager.addKeyEventDispatcher(disableKeys);        
    }
    
    public void enableKeys(){
        m_kmanager.removeKeyEventDispatcher(disableKeys);        
    }
    
    /**
     * Returning true marks every key event as handled, so none reach components while it is
     * registered.
     */
    private static final KeyEventDispatcher disableKeys = new KeyEventDispatcher() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            return true; //Consume all keyevents if returns true
        }
    };
    
    
}
