/**
 * Stands in for Liferay Portal: not part of the module. The start: boots the stand-in site and
 * hands each request of the given file (one a line, {@code <admin|public> <screenName> <action>
 * name=value ...}; # starts a comment) to the real portlets, printing what each one did.
 */
package as.asac.ofertasyescapadas.stubs;

import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Start {

	public static void main(String[] args) throws Exception {
		Site site = Site.boot();

		String legacy = site.addArticle(
			"empresa", "OFERTA", "Ruta antigua por la sierra",
			new String(
				Files.readAllBytes(Paths.get("stubs/legacy-offer.xml")), StandardCharsets.UTF_8)
		).getArticleId();

		site.vars.put("legacy", legacy);

		System.out.println(
			"site: offer structure " + site.vars.get("offer") + ", getaway structure " +
				site.vars.get("getaway") + ", Documents folder " + site.vars.get("folder") +
					", accommodation article " + site.vars.get("accommodation") +
						" (asset entry " + site.vars.get("accommodationEntry") +
							"), offer of the former content format " + legacy);

		PanelApp panelApp = site.panelApp();
		Group group = GroupLocalServiceUtil.getGroup(
			Long.valueOf(site.vars.get("groupId")));

		System.out.println("site menu: " + panelApp.getPortletId());

		for (String screenName : new String[] {"admin", "empresa", "touroperador"}) {
			System.out.println(
				"  shown to " + screenName + ": " +
					panelApp.isShow(site.permissionChecker(screenName), group));
		}

		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}

			System.out.println("\n> " + line);

			try {
				System.out.print(site.run(line));
			}
			catch (Exception e) {
				System.out.println("refused: " + e);
			}
		}
	}

}
