package unnamed;

public interface ValueCallback2 {
    void onResult(String result);
}
