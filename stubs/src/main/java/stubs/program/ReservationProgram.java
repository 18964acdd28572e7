package stubs.program;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.apache.dubbo.rpc.service.GenericService;

/**
 * Not a stand-in: how the stand-ins reach the reservation program, as the site's other services do, by a Dubbo call on
 * the program's own port. The calls are generic (objects go as maps), since stubs/ is built before the program's API.
 */
public final class ReservationProgram {

    private static final Map<String, GenericService> SERVICES = new ConcurrentHashMap<>();

    private ReservationProgram() {
    }

    /** Calls a method of one argument of the program's Dubbo service (version 1.0.0); an object comes back as a map. */
    public static Object call(String service, String method, String parameterType, Object argument) {
        GenericService generic = SERVICES.computeIfAbsent(service, name -> {
            ReferenceConfig<GenericService> reference = new ReferenceConfig<>();
            reference.setInterface(name);
            reference.setVersion("1.0.0");
            reference.setGeneric("true");
            reference.setScope("remote");
            reference.setUrl("dubbo://127.0.0.1:"
                    + ApplicationModel.defaultModel().getApplicationConfigManager().getProtocols().iterator().next().getPort());
            return reference.get();
        });
        return generic.$invoke(method, new String[]{parameterType}, new Object[]{argument});
    }
}
