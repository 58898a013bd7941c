// Stand-in for the host's callback type (the maker's TPN library), which can't be had here.
package plugin.tpnlibrarybase;

public interface Callback {
}
