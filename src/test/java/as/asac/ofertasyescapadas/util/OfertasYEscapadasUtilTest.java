package as.asac.ofertasyescapadas.util;

import as.asac.ofertasyescapadas.stubs.Site;

import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.PortalUtil;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;

public class OfertasYEscapadasUtilTest {

	@Test
	public void testGetDate() throws Exception {
		Site.boot();

		Site.Action action = new Site.Action();

		action.addParameter("displayDateDay", "9");
		action.addParameter("displayDateMonth", "2");
		action.addParameter("displayDateYear", "2027");

		UploadPortletRequest request = PortalUtil.getUploadPortletRequest(action);
		TimeZone timeZone = TimeZone.getTimeZone("Europe/Madrid");

		Calendar calendar = Calendar.getInstance(timeZone);

		calendar.setTime(OfertasYEscapadasUtil.getDate(request, "displayDate", true, timeZone));

		Assert.assertEquals(2027, calendar.get(Calendar.YEAR));
		Assert.assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
		Assert.assertEquals(9, calendar.get(Calendar.DAY_OF_MONTH));

		action.addParameter("displayDateHour", "14");
		action.addParameter("displayDateMin", "30");

		calendar.setTime(OfertasYEscapadasUtil.getDate(request, "displayDate", true, timeZone));

		Assert.assertEquals(14, calendar.get(Calendar.HOUR_OF_DAY));
		Assert.assertEquals(30, calendar.get(Calendar.MINUTE));

		Assert.assertNull(OfertasYEscapadasUtil.getDate(request, "expirationDate", true, timeZone));

		action.addParameter("expirationDateDay", "1");
		action.addParameter("expirationDateYear", "2027");

		Assert.assertNull(OfertasYEscapadasUtil.getDate(request, "expirationDate", true, timeZone));
	}

}
