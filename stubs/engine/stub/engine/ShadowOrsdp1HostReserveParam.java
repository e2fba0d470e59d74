// Part of the native-library stand-in (see Engine): the natives of
// orsdp1.host.Orsdp1HostReserveParam, the device registration values an ORSDP1 host engine takes.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orsdp1.host.Orsdp1HostReserveParam;

@Implements(value = Orsdp1HostReserveParam.class, isInAndroidSdk = false)
public class ShadowOrsdp1HostReserveParam {
    @Implementation
    protected static long create(String userId, String osDescription, int deviceType,
            boolean canConnectDirectly, String companyCode, String receiptNumber) {
        return Engine.put(new Object[] {userId, osDescription, deviceType, canConnectDirectly, companyCode, receiptNumber});
    }

    @Implementation
    protected static int destroy(long objectId) {
        Engine.remove(objectId);
        return 0;
    }
}
