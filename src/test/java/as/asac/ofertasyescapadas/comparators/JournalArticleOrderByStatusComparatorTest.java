/*
 * Checks the order JournalArticleOrderByStatusComparator gives to stubbed articles. Each article
 * gets a fresh resource primary key and a status, plus a given number of draft MBMessage rows
 * whose class name and class PK point at that key. The first test fixes the order by message count
 * within pending and within approved articles. The second test fixes the order across statuses,
 * whatever the counts.
 */
package as.asac.ofertasyescapadas.comparators;

import as.asac.ofertasyescapadas.stubs.Journal;
import as.asac.ofertasyescapadas.stubs.Site;
import as.asac.ofertasyescapadas.stubs.Stand;

import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class JournalArticleOrderByStatusComparatorTest {

	@Before
	public void setUp() throws Exception {
		_site = Site.boot();
	}

	@Test
	public void testMessageCountOrdersPendingAndApproved() throws Exception {
		for (int status : new int[] {
				WorkflowConstants.STATUS_PENDING, WorkflowConstants.STATUS_APPROVED
			}) {

			// Created out of order so the assertions do not depend on creation order.
			JournalArticle none = _article(status, 0);
			JournalArticle two = _article(status, 2);
			JournalArticle one = _article(status, 1);

			// An article with one message sorts before one with two, and one with two sorts before
			// one with none. The descending comparator reverses this, and two articles with no
			// messages compare equal.
			Assert.assertTrue(_ascending.compare(one, two) < 0);
			Assert.assertTrue(_ascending.compare(two, none) < 0);
			Assert.assertTrue(_descending.compare(one, two) > 0);
			Assert.assertEquals(0, _ascending.compare(none, _article(status, 0)));
		}
	}

	@Test
	public void testPendingFirstThenStatus() throws Exception {
		JournalArticle pending = _article(WorkflowConstants.STATUS_PENDING, 5);
		JournalArticle approved = _article(WorkflowConstants.STATUS_APPROVED, 0);
		JournalArticle draft = _article(WorkflowConstants.STATUS_DRAFT, 1);
		JournalArticle expired = _article(WorkflowConstants.STATUS_EXPIRED, 0);

		// Pending sorts before approved, approved before draft, and draft before expired. The
		// pending article has the most messages, so status decides before message count does.
		Assert.assertTrue(_ascending.compare(pending, approved) < 0);
		Assert.assertTrue(_ascending.compare(approved, draft) < 0);
		Assert.assertTrue(_ascending.compare(draft, expired) < 0);
		Assert.assertTrue(_descending.compare(pending, expired) > 0);
	}

	private JournalArticle _article(int status, int messages) {
		// A fresh number from the site's sequence keeps one article's messages from counting for
		// another.
		long resourcePrimKey = _site.data.next();

		for (int i = 0; i < messages; i++) {
			// Each message is a draft row linked to the article only through ClassName and
			// ClassPK.
			_site.data.put(
				"MBMessage", "MessageId",
				new Stand.Row().with(
					"MessageId", _site.data.next(), "ClassName", JournalArticle.class.getName(),
					"ClassPK", resourcePrimKey, "Status", WorkflowConstants.STATUS_DRAFT));
		}

		// The stubbed article carries only its resource key and status, which are the fields these
		// tests vary.
		return Stand.of(
			JournalArticle.class,
			new Journal.Article().with("ResourcePrimKey", resourcePrimKey, "Status", status));
	}

	/**
	 * The constructor argument picks the direction: true for ascending, false for descending.
	 */
	private final JournalArticleOrderByStatusComparator _ascending =
		new JournalArticleOrderByStatusComparator(true);
	private final JournalArticleOrderByStatusComparator _descending =
		new JournalArticleOrderByStatusComparator(false);
	private Site _site;

}
