/*
 * Holds app-wide session state in a lazily created singleton: the device currently open, the port
 * in use, the list of port names a spinner shows, and a name-to-bean map for finding ports.
 * Callers refill the list and map when a device's ports are listed, and pick the current port from
 * the map by name. getSerialNameList returns the live list, so clears and adds are seen by anyone
 * holding it.
 */
package cn.zenmerel.wchuart.global;

import cn.zenmerel.wchuart.bean.LocalDeviceBean;
import cn.zenmerel.wchuart.bean.SerialPortBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局保存当前设备、当前串口及串口列表
 */
public class ConfigSaveUtil {
    private static ConfigSaveUtil configSaveUtil;

    private LocalDeviceBean currentLocalDeviceBean;
    private SerialPortBean currentSerialPortBean;
    private List<String> serialNameList = new ArrayList<>();
    private Map<String, SerialPortBean> serialPortBeanMap = new HashMap<>();

    public static ConfigSaveUtil getInstance() {
        if (configSaveUtil == null) {
            synchronized (ConfigSaveUtil.class) {
                configSaveUtil = new ConfigSaveUtil();
            }
        }
        return configSaveUtil;
    }

    public LocalDeviceBean getCurrentLocalDeviceBean() {
        return currentLocalDeviceBean;
    }

    public void setCurrentLocalDeviceBean(LocalDeviceBean currentLocalDeviceBean) {
        this.currentLocalDeviceBean = currentLocalDeviceBean;
    }

    /**
     * null when no port is open
     */
    public SerialPortBean getCurrentSerialPortBean() {
        return currentSerialPortBean;
    }

    public void setCurrentSerialPortBean(SerialPortBean currentSerialPortBean) {
        this.currentSerialPortBean = currentSerialPortBean;
    }

    public List<String> getSerialNameList() {
        return serialNameList;
    }

    public void clearSerialNameList() {
        serialNameList.clear();
    }

    public void addSerialNameList(String serialName) {
        serialNameList.add(serialName);
    }

    public void clearSerialPortBeanMap() {
        serialPortBeanMap.clear();
    }

    /**
     * A repeated name replaces the earlier bean, since HashMap keeps one value per key.
     */
    public void putSerialPortBeanMap(String serialName, SerialPortBean serialPortBean) {
        serialPortBeanMap.put(serialName, serialPortBean);
    }

    /**
     * null for an unknown name
     */
    public SerialPortBean getSerialPortBeanMap(String serialName) {
        return serialPortBeanMap.get(serialName);
    }
}
