/**
 * Holds one key and value; parse splits at the first tab and format joins them back, so "a\tb"
 * round-trips.
 */
public final class KeyValue {

	public String key;
	public String value;

    public int index = 0;
    public boolean modified = true;

	public final void parse(String str) {
        // The string must contain a tab; otherwise indexOf gives -1 and substring throws.
        int n = str.indexOf(9); // TAB
        key = str.substring(0, n);
		value = str.substring(n + 1);
	}

	public final String format() {
		return new StringBuffer().append(key).append('\t').append(value).toString();
	}

}
