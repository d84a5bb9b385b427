/*
 * Builds, for each supported chip family, a ChipEntity that pairs a USB device with one
 * SerialEntry per serial port, and later maps endpoints back to those ports. getChipInfo picks a
 * builder by chip type. Each builder walks every interface and every endpoint, sorts each endpoint
 * by interface id, endpoint type and direction into its port's entry, and returns null when a
 * required entry is incomplete. findSerialId and isExtraEndpoint then read an entity's entry list,
 * matching endpoints by endpoint number and direction. All methods are static and keep no state
 * between calls.
 */
package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.util.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 端点工具类
 * 对设备进行查询，提供端点信息及设备信息
 * 供仅识别设备类型，端点信息的功能使用
 */

public class ChipInfos {
    //获取ch34x系列芯片到信息(端点与接口..)
    private static ChipEntity buildCh340Info(UsbDevice device) {
        // Builds a single-port entry with serial id 0 from interface 0 alone. That one interface
        // is stored as both the bulk and the aux interface.
        ChipEntity.SerialEntry uartInfo = new ChipEntity.SerialEntry(0);
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int endpointCount = anInterface.getEndpointCount();
            int id = anInterface.getId();
            for (int i1 = 0; i1 < endpointCount; i1++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(i1);
                // Endpoints on any other interface id are skipped. Type 2 is bulk and type 3 is
                // interrupt; direction 128 is IN and 0 is OUT, as in Android's UsbConstants. If
                // two endpoints fit the same slot, the later one in the loop overwrites the
                // earlier one.
                if(id == 0){
                    uartInfo.setBulkInterface(anInterface);
                    uartInfo.setAuxInterface(anInterface);
                    if(endpoint.getType() == 2 && endpoint.getDirection() == 128){
                        uartInfo.setInEndpoint(endpoint);
                    }else if(endpoint.getType() == 2 && endpoint.getDirection() == 0){
                        uartInfo.setOutEndpoint(endpoint);
                    }else if(endpoint.getType() == 3 && endpoint.getDirection() == 128){
                        uartInfo.setExtraEndpoint(endpoint);
                    }
                }
            }
        }
        // A device missing a required endpoint yields null rather than a partial entity, and
        // getChipInfo passes that null back to its caller.
        if(!uartInfo.hasAllEndpoints()){
            return null;
        }
        ChipEntity chipInfo = new ChipEntity();
        chipInfo.setDevice(device);
        // The list holds the entries in serial id order, which is also the order findSerialId
        // searches them.
        chipInfo.setSerialEntries(new ArrayList<>(Arrays.asList(uartInfo)));
        return chipInfo;
    }

    //获取 ch342 info
    private static ChipEntity buildCh342Info(UsbDevice device, ChipType chipType) {
        // Builds a two-port layout. Interfaces 0 and 1 feed serial 0, and interfaces 2 and 3 feed
        // serial 1. An even id carries the interrupt endpoint and an odd id carries the bulk
        // IN/OUT pair.
        ChipEntity.SerialEntry uartInfo1 = new ChipEntity.SerialEntry(0);
        ChipEntity.SerialEntry uartInfo2 = new ChipEntity.SerialEntry(1);
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int endpointCount = anInterface.getEndpointCount();
            int id = anInterface.getId();
            for (int i1 = 0; i1 < endpointCount; i1++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(i1);
                if(id == 0){
                    // The aux interface is recorded for an interrupt endpoint of either direction,
                    // but only an IN interrupt endpoint becomes the extra endpoint.
                    if(endpoint.getType() == 3){
                        uartInfo1.setAuxInterface(anInterface);
                        if(endpoint.getDirection() == 128) {
                            uartInfo1.setExtraEndpoint(endpoint);
                        }
                    }
                }else if(id == 1){
                    // A bulk endpoint makes its interface the bulk interface, then its direction
                    // picks the in or out slot. Bulk endpoints with any other direction value
                    // still set the interface but fill no slot.
                    if(endpoint.getType() == 2){
                        uartInfo1.setBulkInterface(anInterface);
                        if(endpoint.getDirection() == 128){
                            uartInfo1.setInEndpoint(endpoint);
                        }else if(endpoint.getDirection() == 0){
                            uartInfo1.setOutEndpoint(endpoint);
                        }
                    }
                }else if(id == 2){
                    if(endpoint.getType() == 3){
                        uartInfo2.setAuxInterface(anInterface);
                        if(endpoint.getDirection() == 128) {
                            uartInfo2.setExtraEndpoint(endpoint);
                        }
                    }
                }else if(id == 3){
                    if(endpoint.getType() == 2){
                        uartInfo2.setBulkInterface(anInterface);
                        if(endpoint.getDirection() == 128){
                            uartInfo2.setInEndpoint(endpoint);
                        }else if(endpoint.getDirection() == 0){
                            uartInfo2.setOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }
        // Both ports must be complete. One missing endpoint on either port makes the whole device
        // come back as null.
        if(!uartInfo1.hasAllEndpoints() || !uartInfo2.hasAllEndpoints()){
            return null;
        }
        ChipEntity chipInfo = new ChipEntity();
        chipInfo.setDevice(device);
        chipInfo.setSerialEntries(new ArrayList<>(Arrays.asList(uartInfo1, uartInfo2)));
        return chipInfo;
    }

    /**
     * Dispatches on chipType to the builder for that chip's interface layout. A null chipType, or
     * any type not tested below, falls through to null.
     */
    public static ChipEntity getChipInfo(UsbManager manager, UsbDevice device, ChipType chipType) {
        if(chipType == ChipType.CH342) {
            ChipEntity info = buildCh342Info(device, chipType);
            if (info != null) {
                // Only a successfully built entity is logged; a null result is returned silently.
                DebugLog.log("get info: " + info.toString());
            }
            return info;
        }

        if(chipType == ChipType.CH343) {
            ChipEntity info = buildCh343Info(device, chipType);
            if (info != null) {
                DebugLog.log("get info: " + info.toString());
            }
            return info;
        }

        if(chipType == ChipType.CH9101) {
            ChipEntity info = buildCh9101Info(device, chipType);
            if (info != null) {
                DebugLog.log("get info: " + info.toString());
            }
            return info;
        }

        if(chipType == ChipType.CH9102) {
            ChipEntity info = buildCh9102Info(device, chipType);
            if (info != null) {
                DebugLog.log("get info: " + info.toString());
            }
            return info;
        }

        if(chipType == ChipType.CH9103) {
            ChipEntity info = buildCh9103Info(device, chipType);
            if (info != null) {
                DebugLog.log("get info: " + info.toString());
            }
            return info;
        }

        if(chipType == ChipType.CH9143) {
            ChipEntity info = buildCh9143Info(device, chipType);
            if (info != null) {
                DebugLog.log("get info: " + info.toString());
            }
            return info;
        }

        if(chipType == ChipType.CH344) {
            ChipEntity info = buildCh344Info(device, chipType);
            if (info != null) {
                DebugLog.log("get info: " + info.toString());
            }
            return info;
        }

        // These four types share the single-interface layout read by buildCh340Info.
        if(chipType == ChipType.CH340 || chipType == ChipType.CH340K || chipType == ChipType.CH341A || chipType == ChipType.CH341A_1) {
            ChipEntity info = buildCh340Info(device);
            if (info != null) {
                DebugLog.log("get info: " + info.toString());
            }
            return info;
        }

        return null;
    }

    //根据端点查找其所属的串口号，找不到返回-1
    public static int findSerialId(ChipEntity chipInfo, UsbEndpoint endpoint) {
        // Matching compares the endpoint number and direction, not the endpoint object, so any
        // UsbEndpoint with the same address and direction matches.
        int endpointNumber = endpoint.getEndpointNumber();
        int direction = endpoint.getDirection();
        List<ChipEntity.SerialEntry> infos = chipInfo.getSerialEntries();
        // Entries are scanned in list order and the first match wins. For example, on a CH342
        // entity, an IN endpoint whose number equals serial 1's in endpoint, and matches neither
        // serial 0's in nor its extra endpoint, returns 1.
        for (ChipEntity.SerialEntry info : infos) {
            UsbEndpoint inEndpoint = info.getInEndpoint();
            UsbEndpoint outEndpoint = info.getOutEndpoint();
            UsbEndpoint auxEndpoint = info.getExtraEndpoint();
            // An OUT endpoint is compared only with an entry's out endpoint. An IN endpoint is
            // compared with the in endpoint first and then with the extra endpoint.
            if(direction == 0 && endpointNumber == outEndpoint.getEndpointNumber()) {
                return info.getSerialId();
            }else if(direction == 128 && endpointNumber == inEndpoint.getEndpointNumber()) {
                return info.getSerialId();
            }else if(auxEndpoint != null && (direction == 128 && endpointNumber == auxEndpoint.getEndpointNumber())){
                return info.getSerialId();
            }
        }
        // A direction other than 0 or 128, or an address found on no port, gives -1.
        return -1;
    }

    /**
     * Builds a single-port layout with serial id 0. Interface 0 supplies the interrupt (extra)
     * endpoint and interface 1 supplies the bulk IN/OUT pair.
     */
    private static ChipEntity buildCh343Info(UsbDevice device, ChipType chipType) {
        ChipEntity.SerialEntry uartInfo = new ChipEntity.SerialEntry(0);
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int endpointCount = anInterface.getEndpointCount();
            int id = anInterface.getId();
            for (int i1 = 0; i1 < endpointCount; i1++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(i1);
                if(id == 0){
                    if(endpoint.getType() == 3){
                        uartInfo.setAuxInterface(anInterface);
                        if(endpoint.getDirection() == 128) {
                            uartInfo.setExtraEndpoint(endpoint);
                        }
                    }
                }else if(id == 1){
                    if(endpoint.getType() == 2){
                        uartInfo.setBulkInterface(anInterface);
                        if(endpoint.getDirection() == 128){
                            uartInfo.setInEndpoint(endpoint);
                        }else if(endpoint.getDirection() == 0){
                            uartInfo.setOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }
        if(!uartInfo.hasAllEndpoints()){
            return null;
        }
        ChipEntity chipInfo = new ChipEntity();
        chipInfo.setDevice(device);
        chipInfo.setSerialEntries(new ArrayList<>(Arrays.asList(uartInfo)));
        return chipInfo;
    }

    //判断端点是否为设备的额外端点
    public static boolean isExtraEndpoint(ChipEntity info, UsbEndpoint endpoint) {
        // Like findSerialId, this compares endpoint number and direction rather than object
        // identity.
        int endpointNumber = endpoint.getEndpointNumber();
        int direction = endpoint.getDirection();
        List<ChipEntity.SerialEntry> infos = info.getSerialEntries();
        for (ChipEntity.SerialEntry uartInfo : infos) {
            UsbEndpoint auxEndpoint = uartInfo.getExtraEndpoint();
            // Only IN endpoints can match. An OUT endpoint whose number equals some port's extra
            // endpoint number still returns false.
            if(auxEndpoint != null && (direction == 128 && endpointNumber == auxEndpoint.getEndpointNumber())){
                return true;
            }
        }
        return false;
    }

    //获取CH344的端点信息
    private static ChipEntity buildCh344Info(UsbDevice device, ChipType chipType) {
        // Builds a four-port layout. Interface ids 2n and 2n+1 feed serial n, so interface 5 is
        // serial 2's bulk interface and interface 6 is serial 3's interrupt interface.
        ChipEntity.SerialEntry uartInfo1 = new ChipEntity.SerialEntry(0);
        ChipEntity.SerialEntry uartInfo2 = new ChipEntity.SerialEntry(1);
        ChipEntity.SerialEntry uartInfo3 = new ChipEntity.SerialEntry(2);
        ChipEntity.SerialEntry uartInfo4 = new ChipEntity.SerialEntry(3);
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int id = anInterface.getId();
            int endpointCount = anInterface.getEndpointCount();
            for (int i1 = 0; i1 < endpointCount; i1++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(i1);
                if(id == 0){
                    // Here any interrupt endpoint, whatever its direction, is stored as the extra
                    // endpoint. When an interface has several, the last one in the loop is kept.
                    if(endpoint.getType() == 3) {
                        uartInfo1.setExtraEndpoint(endpoint);
                        uartInfo1.setAuxInterface(anInterface);
                    }
                }else if(id == 1){
                    if(endpoint.getType() == 2){
                        uartInfo1.setBulkInterface(anInterface);
                        if(endpoint.getDirection() == 128){
                            uartInfo1.setInEndpoint(endpoint);
                        }else if(endpoint.getDirection() == 0){
                            uartInfo1.setOutEndpoint(endpoint);
                        }
                    }
                }else if(id == 2){
                    if(endpoint.getType() == 3) {
                        uartInfo2.setExtraEndpoint(endpoint);
                        uartInfo2.setAuxInterface(anInterface);
                    }
                }else if(id == 3){
                    if(endpoint.getType() == 2){
                        uartInfo2.setBulkInterface(anInterface);
                        if(endpoint.getDirection() == 128){
                            uartInfo2.setInEndpoint(endpoint);
                        }else if(endpoint.getDirection() == 0){
                            uartInfo2.setOutEndpoint(endpoint);
                        }
                    }
                }else if(id == 4){
                    if(endpoint.getType() == 3) {
                        uartInfo3.setExtraEndpoint(endpoint);
                        uartInfo3.setAuxInterface(anInterface);
                    }
                }else if(id == 5){
                    if(endpoint.getType() == 2){
                        uartInfo3.setBulkInterface(anInterface);
                        if(endpoint.getDirection() == 128){
                            uartInfo3.setInEndpoint(endpoint);
                        }else if(endpoint.getDirection() == 0){
                            uartInfo3.setOutEndpoint(endpoint);
                        }
                    }
                }else if(id == 6){
                    if(endpoint.getType() == 3) {
                        uartInfo4.setExtraEndpoint(endpoint);
                        uartInfo4.setAuxInterface(anInterface);
                    }
                }else if(id == 7){
                    if(endpoint.getType() == 2){
                        uartInfo4.setBulkInterface(anInterface);
                        if(endpoint.getDirection() == 128){
                            uartInfo4.setInEndpoint(endpoint);
                        }else if(endpoint.getDirection() == 0){
                            uartInfo4.setOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }
        // Only serial 0 is checked for completeness. The entity is still built with all four
        // entries, so ports 1 to 3 can come back with endpoints that were never set.
        if(!uartInfo1.hasAllEndpoints()){            //uart1端点不全，返回空
            return null;
        }
        ChipEntity chipInfo = new ChipEntity();
        chipInfo.setDevice(device);
        chipInfo.setSerialEntries(new ArrayList<>(Arrays.asList(uartInfo1, uartInfo2, uartInfo3, uartInfo4)));
        return chipInfo;
    }

    //获取ch9101的端点信息
    private static ChipEntity buildCh9101Info(UsbDevice device, ChipType chipType) {
        // Builds a single-port layout with serial id 0. Each branch tests interface id, type and
        // direction together, so an OUT interrupt endpoint on interface 0 is ignored.
        ChipEntity.SerialEntry uartInfo1 = new ChipEntity.SerialEntry(0);
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int id = anInterface.getId();
            int endpointCount = anInterface.getEndpointCount();
            for (int i1 = 0; i1 < endpointCount; i1++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(i1);
                // A match here sets both the extra endpoint and the aux interface.
                if(id == 0 &&endpoint.getType() == 3 && endpoint.getDirection() == 128) {
                    uartInfo1.setExtraEndpoint(endpoint);
                    uartInfo1.setAuxInterface(anInterface);
                }else if(id == 1 && endpoint.getType() == 2 && endpoint.getDirection() == 128){
                    uartInfo1.setBulkInterface(anInterface);
                    uartInfo1.setInEndpoint(endpoint);
                }else if(id == 1 && endpoint.getType() == 2 && endpoint.getDirection() == 0){
                    uartInfo1.setBulkInterface(anInterface);
                    uartInfo1.setOutEndpoint(endpoint);
                }
            }
        }
        if(!uartInfo1.hasAllEndpoints()){
            return null;
        }
        ChipEntity chipInfo = new ChipEntity();
        chipInfo.setDevice(device);
        chipInfo.setSerialEntries(new ArrayList<>(Arrays.asList(uartInfo1)));
        return chipInfo;
    }

    //获取ch9102的端点信息
    private static ChipEntity buildCh9102Info(UsbDevice device, ChipType chipType) {
        // Uses the same matching as buildCh9101Info: interface 0's IN interrupt endpoint, and
        // interface 1's bulk IN and OUT endpoints.
        ChipEntity.SerialEntry uartInfo1 = new ChipEntity.SerialEntry(0);
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int id = anInterface.getId();
            int endpointCount = anInterface.getEndpointCount();
            for (int i1 = 0; i1 < endpointCount; i1++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(i1);
                if(id == 0 && endpoint.getType() == 3 && endpoint.getDirection() == 128) {
                    uartInfo1.setExtraEndpoint(endpoint);
                    uartInfo1.setAuxInterface(anInterface);
                }else if(id == 1 && endpoint.getType() == 2 && endpoint.getDirection() == 128){
                    uartInfo1.setBulkInterface(anInterface);
                    uartInfo1.setInEndpoint(endpoint);
                }else if(id == 1 && endpoint.getType() == 2 && endpoint.getDirection() == 0){
                    uartInfo1.setBulkInterface(anInterface);
                    uartInfo1.setOutEndpoint(endpoint);
                }
            }
        }
        if(!uartInfo1.hasAllEndpoints()){
            return null;
        }
        ChipEntity chipInfo = new ChipEntity();
        chipInfo.setDevice(device);
        chipInfo.setSerialEntries(new ArrayList<>(Arrays.asList(uartInfo1)));
        return chipInfo;
    }

    //获取ch9103的端点信息
    private static ChipEntity buildCh9103Info(UsbDevice device, ChipType chipType) {
        // Uses the same two-port layout as buildCh342Info, and both ports must be complete or the
        // result is null.
        ChipEntity.SerialEntry uartInfo1 = new ChipEntity.SerialEntry(0);
        ChipEntity.SerialEntry uartInfo2 = new ChipEntity.SerialEntry(1);
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int endpointCount = anInterface.getEndpointCount();
            int id = anInterface.getId();
            for (int i1 = 0; i1 < endpointCount; i1++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(i1);
                if(id == 0){
                    if(endpoint.getType() == 3){
                        uartInfo1.setAuxInterface(anInterface);
                        if(endpoint.getDirection() == 128) {
                            uartInfo1.setExtraEndpoint(endpoint);
                        }
                    }
                }else if(id == 1){
                    if(endpoint.getType() == 2){
                        uartInfo1.setBulkInterface(anInterface);
                        if(endpoint.getDirection() == 128){
                            uartInfo1.setInEndpoint(endpoint);
                        }else if(endpoint.getDirection() == 0){
                            uartInfo1.setOutEndpoint(endpoint);
                        }
                    }
                }else if(id == 2){
                    if(endpoint.getType() == 3){
                        uartInfo2.setAuxInterface(anInterface);
                        if(endpoint.getDirection() == 128) {
                            uartInfo2.setExtraEndpoint(endpoint);
                        }
                    }
                }else if(id == 3){
                    if(endpoint.getType() == 2){
                        uartInfo2.setBulkInterface(anInterface);
                        if(endpoint.getDirection() == 128){
                            uartInfo2.setInEndpoint(endpoint);
                        }else if(endpoint.getDirection() == 0){
                            uartInfo2.setOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }
        if(!uartInfo1.hasAllEndpoints() || !uartInfo2.hasAllEndpoints()){
            return null;
        }
        ChipEntity chipInfo = new ChipEntity();
        chipInfo.setDevice(device);
        chipInfo.setSerialEntries(new ArrayList<>(Arrays.asList(uartInfo1, uartInfo2)));
        return chipInfo;
    }

    //获取ch9143的端点信息
    private static ChipEntity buildCh9143Info(UsbDevice device, ChipType chipType) {
        // Uses the same single-port layout as buildCh343Info: interface 0 interrupt, interface 1
        // bulk.
        ChipEntity.SerialEntry uartInfo1 = new ChipEntity.SerialEntry(0);
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface anInterface = device.getInterface(i);
            int endpointCount = anInterface.getEndpointCount();
            int id = anInterface.getId();
            for (int i1 = 0; i1 < endpointCount; i1++) {
                UsbEndpoint endpoint = anInterface.getEndpoint(i1);
                if(id == 0){
                    if(endpoint.getType() == 3){
                        uartInfo1.setAuxInterface(anInterface);
                        if(endpoint.getDirection() == 128) {
                            uartInfo1.setExtraEndpoint(endpoint);
                        }
                    }
                }else if(id == 1) {
                    if (endpoint.getType() == 2) {
                        uartInfo1.setBulkInterface(anInterface);
                        if (endpoint.getDirection() == 128) {
                            uartInfo1.setInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == 0) {
                            uartInfo1.setOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }
        if(!uartInfo1.hasAllEndpoints()){
            return null;
        }
        ChipEntity chipInfo = new ChipEntity();
        chipInfo.setDevice(device);
        chipInfo.setSerialEntries(new ArrayList<>(Arrays.asList(uartInfo1)));
        return chipInfo;
    }
}
