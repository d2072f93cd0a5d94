/*
 * Orders journal articles by their title in the locale given at construction. It uses
 * String.compareTo, so the comparison is case-sensitive by UTF-16 code unit, and "Z" sorts before
 * "a".
 */
package as.asac.ofertasyescapadas.comparators;

import com.liferay.journal.model.JournalArticle;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class JournalArticleOrderByTitle implements Comparator<JournalArticle>, Serializable {

	private Locale locale;

	public JournalArticleOrderByTitle(Locale defaultLocale) {

		locale = defaultLocale;
	}

	@Override
	public int compare(JournalArticle journalArticle1, JournalArticle journalArticle2) {

		String title1 = journalArticle1.getTitle(locale);

		String title2 = journalArticle2.getTitle(locale);

		return title1.compareTo(title2);
	}

}
