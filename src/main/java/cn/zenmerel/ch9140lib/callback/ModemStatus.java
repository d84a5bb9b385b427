/*
 * Receives the four modem line states decoded from the module's status frame.
 */
package cn.zenmerel.ch9140lib.callback;

public interface ModemStatus {
    /**
     * modem线状态变化
     */
    void onNotify(boolean cts, boolean dcd, boolean dsr, boolean ri);
}
