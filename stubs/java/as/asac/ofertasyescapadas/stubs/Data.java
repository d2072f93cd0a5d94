/**
 * Stands in for Liferay Portal: not part of the module. The portal's database, in memory: one
 * table of rows per model, ids from one counter, the mails sent and the search index. Reads hand
 * out copies and updates store copies, so a model changes only when the code updates it.
 */
package as.asac.ofertasyescapadas.stubs;

import as.asac.ofertasyescapadas.stubs.Stand.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;

public class Data {

	/**
	 * The portal that runs now: one per JVM, as Liferay is; each boot makes a new one.
	 */
	public static Data current;

	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Europe/Madrid");

	public long next() {
		return ++_counter;
	}

	public Map<Long, Row> table(String name) {
		return _tables.computeIfAbsent(name, key -> new TreeMap<>());
	}

	public Row get(String table, long id) {
		Row row = table(table).get(id);

		return (row == null) ? null : row.copy();
	}

	public List<Row> find(String table, Predicate<Row> predicate) {
		List<Row> rows = new ArrayList<>();

		for (Row row : table(table).values()) {
			if (predicate.test(row)) {
				rows.add(row.copy());
			}
		}

		return rows;
	}

	public Row first(String table, Predicate<Row> predicate) {
		List<Row> rows = find(table, predicate);

		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Stores a copy of the row, or of the row behind a model, under its id key.
	 */
	public Row put(String table, String idKey, Object rowOrModel) {
		Row row = (rowOrModel instanceof Row) ? (Row)rowOrModel : Stand.row(rowOrModel);

		table(table).put(row.id(idKey), row.copy());

		return row;
	}

	public void remove(String table, long id) {
		table(table).remove(id);
	}

	public <T> T model(Class<T> type, Row row) {
		return (row == null) ? null : Stand.of(type, row);
	}

	public <T> List<T> models(Class<T> type, List<Row> rows) {
		List<T> models = new ArrayList<>();

		for (Row row : rows) {
			models.add(Stand.of(type, row));
		}

		return models;
	}

	public final List<String> outbox = new ArrayList<>();

	private long _counter = 30000;
	private final Map<String, Map<Long, Row>> _tables = new TreeMap<>();

}
