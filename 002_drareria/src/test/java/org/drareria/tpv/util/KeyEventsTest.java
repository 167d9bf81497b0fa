/*
 * Checks that KeyEvents holds back key events from the current KeyboardFocusManager's later
 * dispatchers until enableKeys is called, using a bare anonymous component as the event source.
 */
package org.drareria.tpv.util;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class KeyEventsTest {

    @Test
    public void keyEventsAreSwallowedUntilEnabled() {
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component field = new Component() {
        };
        AtomicInteger received = new AtomicInteger();
        // disableKeys runs before the counting dispatcher is added.
        KeyEvents.getInstance().disableKeys();
        // dispatchers added later see only what the earlier ones let pass
        KeyEventDispatcher program = e -> received.incrementAndGet() < 0;
        manager.addKeyEventDispatcher(program);

        // The KeyEvent arguments are: source, id, time 0, no modifiers, key code and character.
        manager.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
        assertEquals(0, received.get());
        KeyEvents.getInstance().enableKeys();
        manager.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b'));
        assertEquals(1, received.get());
        // The dispatcher is removed so it cannot count events in later tests.
        manager.removeKeyEventDispatcher(program);
    }
}
