/*
 * Callback interface whose single method receives a DataResult.
 */
package unnamed;

interface Callback {
    public void onResult(DataResult data);
}
