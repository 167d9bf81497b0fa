/*
 * Polls a scale at a fixed rate and prints a scale ticket once the scale has read zero for a run
 * of polls and then shows a repeated positive weight. doLoop writes each reading into m_weight and
 * printAction reads it. doLoop, printAction and isAlive are synchronized on the instance, and
 * their wait calls release the monitor so the other methods can run between polls.
 */
package org.drareria.tpv.scale;

import java.util.Objects;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;

public class ScaleServerPoll extends ScaleServer {

    /**
     * POLLING waits for a run of zero readings, and READY waits for a stable positive weight to
     * print.
     */
    private static final int SCALE_READY = 0;
    private static final int SCALE_POLLING = 1;

    private int m_stableZeroValues = 0;
    private int m_stableValues = 0;
    private Double m_lastValue = 0.0;
    
    private int m_iStatusScale;
    
    private static final int m_pollRate = AppConfig.getInstance().scalePollRate();
    private Double m_weight;
    private static final int STABLE_VALUES = AppConfig.getInstance().getStableValues();

    public ScaleServerPoll() {
        super();
        m_out = null;
        m_in = null;
        m_iStatusScale = SCALE_POLLING;
        isAlive = true;
    }

    @Override
    protected synchronized void doLoop() {
        try {
            m_out = null;   // direccion del buffer de salida
            m_in = null;    // direccion del buffer de entrada
            open_port();       /* Abrir puerto */

        } catch (ScaleException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARN, "Scale Exception: " + ex.getMessage());
        }

        while (true) {
            try {
                m_weight = readWeight();
                if (m_weight != null && m_weight < 0) {
                    tare();
                }

                // wait releases the monitor for up to m_pollRate ms; an interrupt restores the
                // interrupt flag and ends the loop.
                wait(m_pollRate);
                reset_port();

            } catch (InterruptedException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARN, "Interrupted Exception: " + ex.getMessage());
                Thread.currentThread().interrupt();
                return;
            }
        }
    }


    /**
     * se ejecuta infinitamente; si hay STABLE_VALUES pesos estables escribe en ticket
     */
    @Override
    protected synchronized void printAction() {

        // A null reading returns to POLLING without touching the counters, so the zero run must be
        // seen again.
        if (m_weight ==null) {
            m_iStatusScale = SCALE_POLLING;
            return;
        }   
        Logger.getLogger(getClass()).debug("wiegt: " + m_printerVars.get("weight"));

        // Si los pesos son estables incrementamos
        if (m_lastValue > 0.0 && Objects.equals(m_lastValue, m_weight)) {
            ++m_stableValues;
        } else {
            m_stableValues = 0;
        }
        // Zero readings count only while POLLING, so in READY this counter stays at 0.
        if (m_weight != null && m_weight == 0 && m_iStatusScale == SCALE_POLLING) {
            ++m_stableZeroValues;
        } else {
            m_stableZeroValues = 0;
        }
        m_lastValue = m_weight;

        switch (m_iStatusScale) {
            case SCALE_READY:
                // medidas estables suficientes
                if (m_stableValues >= STABLE_VALUES - 1) {
                    // m_stableValues counts repeats, not readings: with STABLE_VALUES 3, readings
                    // 1.2, 1.2, 1.2 give 0, 1, 2, and the third prints. Back in POLLING, the scale
                    // must return to zero before the next ticket.
                    printScaleTicket();
                    Logger.getLogger(getClass()).debug("printed: " + m_printerVars.get("weight"));
                    m_iStatusScale  = SCALE_POLLING;
                }
                break;
            case SCALE_POLLING:
                // Si hay STABLE_VALUES medidas a cero cambiamos a ready
                if (m_stableZeroValues >= STABLE_VALUES) {
                    m_iStatusScale = SCALE_READY;
                }
                break;
        }
    }

    /**
     * Clears isAlive, then waits one poll cycle plus 100 ms; true comes back only if the field was
     * set again during that wait.
     */
    @Override
    public synchronized boolean isAlive() {
        try {
            isAlive = false;
            // wait a poll cycle
            wait(m_pollRate + 100);
        } catch (InterruptedException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARN, "Interrupted Exception: " + ex.getMessage());
        }
        return isAlive;
    }
}
