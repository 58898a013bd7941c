// Stand-in for the host's Lua callback (the maker's TPN library). The Lua engine isn't here, so the
// host hands in a Java function in place of the Lua one.
package plugin.tpnlibrarybase;

import java.util.Map;
import java.util.function.Consumer;

public class LuaCallback implements Callback {

    private final Consumer<Map<String, Object>> function;

    public LuaCallback(Consumer<Map<String, Object>> function) {
        this.function = function;
    }

    public void invokeWithDirectly(Map<String, Object> map) {
        function.accept(map);
    }
}
