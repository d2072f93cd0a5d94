/*
 * Supplies the configuration screen of the portlet named in its component properties. Before the
 * inherited configuration page is rendered, it builds an image item selector URL that returns the
 * chosen image as a URL. It stores that URL on the request under "itemSelectorURL". processAction
 * is not overridden, so saving settings uses the inherited behaviour unchanged.
 */
package as.asac.ofertasyescapadas.portlet.action;

import com.liferay.item.selector.ItemSelector;
import com.liferay.item.selector.ItemSelectorCriterion;
import com.liferay.item.selector.ItemSelectorReturnType;
import com.liferay.item.selector.criteria.URLItemSelectorReturnType;
import com.liferay.item.selector.criteria.image.criterion.ImageItemSelectorCriterion;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.portlet.RequestBackedPortletURLFactory;
import com.liferay.portal.kernel.portlet.RequestBackedPortletURLFactoryUtil;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.PortletConfig;
import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as a ConfigurationAction keyed by javax.portlet.name, so the portal uses it only for
 * this portlet's configuration screen.
 */
@Component(
	immediate = true,
	property = {
			"javax.portlet.name=as_asac_ofertasyescapadas_OfertasYEscapadasPortlet"
	},
	service = ConfigurationAction.class
)
public class OfertasYEscapadasPortletActionImpl extends DefaultConfigurationAction {
	
	
	
	  @Override
	  public void include(
		        PortletConfig portletConfig, HttpServletRequest httpServletRequest,
		        HttpServletResponse httpServletResponse)
		        
		        throws Exception {		  
		
		// URLs made by this factory are bound to the current request, which the item selector
		// needs in order to build its own URL.
		RequestBackedPortletURLFactory requestBackedPortletURLFactory =
				RequestBackedPortletURLFactoryUtil
					.create(httpServletRequest);	
		
		List<ItemSelectorReturnType> desiredItemSelectorReturnTypes =
				new ArrayList<>();

			// The URL return type makes the selector hand back the picked image as a URL string.
			desiredItemSelectorReturnTypes.add(new URLItemSelectorReturnType());
		
		ItemSelectorCriterion imageItemSelectorCriterion =
				new ImageItemSelectorCriterion();

			imageItemSelectorCriterion.setDesiredItemSelectorReturnTypes(
				desiredItemSelectorReturnTypes);
		
		// The event name "selectImageEvent" must match the name the configuration page listens for
		// when an image is picked.
		PortletURL itemSelectorURL = _itemSelector.getItemSelectorURL(
				requestBackedPortletURLFactory, "selectImageEvent",
				imageItemSelectorCriterion);

			// The attribute has to be set before the default include renders the page that reads
			// it.
			httpServletRequest.setAttribute("itemSelectorURL", itemSelectorURL);
		
		super.include(portletConfig, httpServletRequest, httpServletResponse);
	  }	
	  
	// The selector arrives through this setter. With unbind "-", no unbind callback is invoked.
	@Reference(unbind = "-")
	public void setItemSelector(ItemSelector itemSelector) {
		 _itemSelector = itemSelector;
	}	
	
	@Reference
	private ItemSelector _itemSelector;
}
