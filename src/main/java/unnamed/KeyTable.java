/*
 * Builds one static array of two ByteSource entries when the class is initialized.
 */
package unnamed;

final class KeyTable {
    static final ByteSource[] entries = new ByteSource[] {
         new KeyTableEntryOne(ByteSource.toBytes("")),
         new KeyTableEntryTwo(ByteSource.toBytes("")),
    };
}
