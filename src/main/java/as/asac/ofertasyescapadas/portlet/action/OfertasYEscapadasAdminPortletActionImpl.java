/*
 * Supplies the configuration screen of the portlet named in its component properties. When that
 * screen is rendered, it builds an item selector URL for picking an image that comes back as a
 * URL. It stores that URL on the request as "itemSelectorURL" and then lets the default
 * configuration action render the page. Saving the configuration is left to the inherited
 * behaviour. The item selector service is injected by OSGi and must be bound before include runs.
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

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The javax.portlet.name property ties this action to that one portlet. Registering it as a
 * ConfigurationAction makes the portal call it for that portlet's configuration screen.
 */
@Component(
	immediate = true,
	property = {
			"javax.portlet.name=as_asac_ofertasyescapadas_OfertasYEscapadasAdminPortlet"
	},
	service = ConfigurationAction.class
)
public class OfertasYEscapadasAdminPortletActionImpl extends DefaultConfigurationAction {
	
	@Override
	public void processAction(PortletConfig portletConfig, ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {

		// Nothing runs before or after the default save, so submitted settings are stored exactly
		// as the inherited action handles them.
		super.processAction(portletConfig, actionRequest, actionResponse); 

	}
	
	  @Override
	  public void include(
		        PortletConfig portletConfig, HttpServletRequest httpServletRequest,
		        HttpServletResponse httpServletResponse)
		        
		        throws Exception {		  
		
		// The factory creates portlet URLs from the current servlet request, and the item selector
		// uses it to build its own URL.
		RequestBackedPortletURLFactory requestBackedPortletURLFactory =
				RequestBackedPortletURLFactoryUtil
					.create(httpServletRequest);	
		
		List<ItemSelectorReturnType> desiredItemSelectorReturnTypes =
				new ArrayList<>();

			// Asking only for a URL return type means the chosen image comes back as its URL.
			desiredItemSelectorReturnTypes.add(new URLItemSelectorReturnType());
		
		ItemSelectorCriterion imageItemSelectorCriterion =
				new ImageItemSelectorCriterion();

			imageItemSelectorCriterion.setDesiredItemSelectorReturnTypes(
				desiredItemSelectorReturnTypes);
		
		// "selectImageEvent" is the event the selector raises when an image is chosen, so the page
		// that listens for the pick must use the same name.
		PortletURL itemSelectorURL = _itemSelector.getItemSelectorURL(
				requestBackedPortletURLFactory, "selectImageEvent",
				imageItemSelectorCriterion);

			// This must be set before super.include, because the rendered page reads the URL from
			// the request.
			httpServletRequest.setAttribute("itemSelectorURL", itemSelectorURL);
		
		super.include(portletConfig, httpServletRequest, httpServletResponse);
	  }	
	  
	// unbind "-" means no unbind method is called when the service goes away.
	@Reference(unbind = "-")
	public void setItemSelector(ItemSelector itemSelector) {
		 _itemSelector = itemSelector;
	}	
	
	@Reference
	private ItemSelector _itemSelector;
}
