/*
 * Holds the shared constants of the two portlets: their portlet names, the JSP paths that views
 * are dispatched to, the field keys of offer and getaway content, validator settings for some of
 * those fields, and status labels and codes. All members are static, so nothing is instantiated
 * and no call order applies. The admin portlet name is the one the panel app uses to find and show
 * its portlet.
 */
package as.asac.ofertasyescapadas.constants;

import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.HashMap;
import java.util.Map;

public class OfertasYEscapadasPortletKeys {

	/**
	 * OFERTASYESCAPADAS_ADMIN is the javax.portlet.name that the panel app's reference filter and
	 * getPortletId use. Changing it here changes which portlet the control-menu entry binds to.
	 */
	public static final String OFERTASYESCAPADAS = "as_asac_ofertasyescapadas_OfertasYEscapadasPortlet";
	public static final String OFERTASYESCAPADAS_ADMIN = "as_asac_ofertasyescapadas_OfertasYEscapadasAdminPortlet";

	/**
	 * The edit views for offers and getaways sit under /common, while the message views are split
	 * between /public and /admin.
	 */
	public static final String DISPLAY_EDIT_OFFER = "/common/offer.jsp";
	public static final String DISPLAY_EDIT_GETAWAY = "/common/getaway.jsp";

	public static final String DISPLAY_PUBLIC_MESSAGE = "/public/message.jsp";
	public static final String DISPLAY_ADMIN_MESSAGE = "/admin/message.jsp";
	public static final String DISPLAY_ADMIN_MESSAGES = "/admin/messages.jsp";

	/**
	 * Kept apart from the field keys below; none of the FIELD_ key strings here ends with it.
	 */
	public static final String FIELD_FILE_SUFFIX = "File";
	/**
	 * Each key string equals its constant name with FIELD_ removed, so a key can be found from its
	 * constant. The unnumbered Servicio keys describe one service with full contact, address and
	 * price fields.
	 */
	public static final String FIELD_Nombre = "Nombre";
	public static final String FIELD_Planificacion = "Planificacion";
	public static final String FIELD_Duracion = "Duracion";
	public static final String FIELD_Importe = "Importe";
	public static final String FIELD_PrecioTipo = "PrecioTipo";
	public static final String FIELD_DescuentoImporte = "DescuentoImporte";
	public static final String FIELD_DescuentoActivo = "DescuentoActivo";
	public static final String FIELD_Servicios = "Servicios";
	public static final String FIELD_Servicio = "Servicio";
	public static final String FIELD_ServicioProveedor = "ServicioProveedor";
	public static final String FIELD_ServicioProveedorWeb = "ServicioProveedorWeb";
	public static final String FIELD_ServicioEmail = "ServicioEmail";
	public static final String FIELD_ServicioDireccion = "ServicioDireccion";
	public static final String FIELD_ServicioCp = "ServicioCp";
	public static final String FIELD_ServicioLocalidad = "ServicioLocalidad";
	public static final String FIELD_ServicioConcejo = "ServicioConcejo";
	public static final String FIELD_ServicioTelefono = "ServicioTelefono";
	public static final String FIELD_ServicioFax = "ServicioFax";
	public static final String FIELD_ServicioPrecio = "ServicioPrecio";
	public static final String FIELD_InformacionUrl = "InformacionUrl";
	public static final String FIELD_InformacionDescripcion = "InformacionDescripcion";
	public static final String FIELD_InformacionDescripcionDetalle = "InformacionDescripcionDetalle";
	public static final String FIELD_InformacionServicios = "InformacionServicios";
	public static final String FIELD_InformacionObservaciones = "InformacionObservaciones";
	public static final String FIELD_Visualizador = "Visualizador";
	public static final String FIELD_Slide1 = "Slide1";
	public static final String FIELD_SlideTitulo1 = "SlideTitulo1";
	public static final String FIELD_Slide2 = "Slide2";
	public static final String FIELD_SlideTitulo2 = "SlideTitulo2";
	public static final String FIELD_Slide3 = "Slide3";
	public static final String FIELD_SlideTitulo3 = "SlideTitulo3";
	public static final String FIELD_Slide4 = "Slide4";
	public static final String FIELD_SlideTitulo4 = "SlideTitulo4";
	public static final String FIELD_Politica = "Politica";
	public static final String FIELD_PoliticaPrivacidad = "PoliticaPrivacidad";
	public static final String FIELD_Experiencia = "Experiencia";

	/**
	 * Servicio1 repeats the unnumbered service keys with a 1 after Servicio, including the
	 * Direccion, Cp, Localidad, Concejo, Telefono and Fax keys.
	 */
	public static final String FIELD_Servicio1 = "Servicio1";
	public static final String FIELD_Servicio1Nombre = "Servicio1Nombre";
	public static final String FIELD_Servicio1Proveedor = "Servicio1Proveedor";
	public static final String FIELD_Servicio1ProveedorWeb = "Servicio1ProveedorWeb";
	public static final String FIELD_Servicio1Email = "Servicio1Email";
	public static final String FIELD_Servicio1Direccion = "Servicio1Direccion";
	public static final String FIELD_Servicio1Cp = "Servicio1Cp";
	public static final String FIELD_Servicio1Localidad = "Servicio1Localidad";
	public static final String FIELD_Servicio1Concejo = "Servicio1Concejo";
	public static final String FIELD_Servicio1Telefono = "Servicio1Telefono";
	public static final String FIELD_Servicio1Fax = "Servicio1Fax";
	public static final String FIELD_Servicio1Precio = "Servicio1Precio";

	/**
	 * Servicio2 to Servicio5 each carry only Nombre, Proveedor, ProveedorWeb, Email and Precio
	 * keys, with none of the address or phone keys that Servicio1 has.
	 */
	public static final String FIELD_Servicio2 = "Servicio2";
	public static final String FIELD_Servicio2Nombre = "Servicio2Nombre";
	public static final String FIELD_Servicio2Proveedor = "Servicio2Proveedor";
	public static final String FIELD_Servicio2ProveedorWeb = "Servicio2ProveedorWeb";
	public static final String FIELD_Servicio2Email = "Servicio2Email";
	public static final String FIELD_Servicio2Precio = "Servicio2Precio";

	public static final String FIELD_Servicio3 = "Servicio3";
	public static final String FIELD_Servicio3Nombre = "Servicio3Nombre";
	public static final String FIELD_Servicio3Proveedor = "Servicio3Proveedor";
	public static final String FIELD_Servicio3ProveedorWeb = "Servicio3ProveedorWeb";
	public static final String FIELD_Servicio3Email = "Servicio3Email";
	public static final String FIELD_Servicio3Precio = "Servicio3Precio";

	public static final String FIELD_Servicio4 = "Servicio4";
	public static final String FIELD_Servicio4Nombre = "Servicio4Nombre";
	public static final String FIELD_Servicio4Proveedor = "Servicio4Proveedor";
	public static final String FIELD_Servicio4ProveedorWeb = "Servicio4ProveedorWeb";
	public static final String FIELD_Servicio4Email = "Servicio4Email";
	public static final String FIELD_Servicio4Precio = "Servicio4Precio";

	public static final String FIELD_Servicio5 = "Servicio5";
	public static final String FIELD_Servicio5Nombre = "Servicio5Nombre";
	public static final String FIELD_Servicio5Proveedor = "Servicio5Proveedor";
	public static final String FIELD_Servicio5ProveedorWeb = "Servicio5ProveedorWeb";
	public static final String FIELD_Servicio5Email = "Servicio5Email";
	public static final String FIELD_Servicio5Precio = "Servicio5Precio";

	/**
	 * Maps a field key to a JSON-like validator spec written with single quotes; a field with no
	 * entry gets no validator from this map. Entries are added in the instance initializer of an
	 * anonymous HashMap subclass, which runs once when this static field is initialized.
	 */
	public static final Map<String, String> VALIDATORS_FIELDS_MAP = new HashMap<String, String>() {
		{
			// Validators by kind: every ProveedorWeb key and InformacionUrl take url, every Email
			// key takes email, and every Precio key plus DescuentoImporte take numeric.
			put(FIELD_DescuentoImporte, "{'validator': {'name': 'numeric'}}");
			put(FIELD_ServicioProveedorWeb, "{'validator': {'name': 'url'}}");
			put(FIELD_ServicioEmail, "{'validator': {'name': 'email'}}");
			put(FIELD_ServicioPrecio, "{'validator': {'name': 'numeric'}}");
			put(FIELD_Servicio1ProveedorWeb, "{'validator': {'name': 'url'}}");
			put(FIELD_Servicio1Email, "{'validator': {'name': 'email'}}");
			put(FIELD_Servicio1Precio, "{'validator': {'name': 'numeric'}}");
			put(FIELD_Servicio2ProveedorWeb, "{'validator': {'name': 'url'}}");
			put(FIELD_Servicio2Email, "{'validator': {'name': 'email'}}");
			put(FIELD_Servicio2Precio, "{'validator': {'name': 'numeric'}}");
			put(FIELD_Servicio3ProveedorWeb, "{'validator': {'name': 'url'}}");
			put(FIELD_Servicio3Email, "{'validator': {'name': 'email'}}");
			put(FIELD_Servicio3Precio, "{'validator': {'name': 'numeric'}}");
			put(FIELD_Servicio4ProveedorWeb, "{'validator': {'name': 'url'}}");
			put(FIELD_Servicio4Email, "{'validator': {'name': 'email'}}");
			put(FIELD_Servicio4Precio, "{'validator': {'name': 'numeric'}}");
			put(FIELD_Servicio5ProveedorWeb, "{'validator': {'name': 'url'}}");
			put(FIELD_Servicio5Email, "{'validator': {'name': 'email'}}");
			put(FIELD_Servicio5Precio, "{'validator': {'name': 'numeric'}}");
			put(FIELD_InformacionUrl, "{'validator': {'name': 'url'}}");
			// maxWordsSize carries its limit as a string value: 30 for InformacionDescripcion and
			// 50 for the detail field below.
			put(FIELD_InformacionDescripcion, "{'validator': {'name': 'maxWordsSize','value': '30'}}");
			put(FIELD_InformacionDescripcionDetalle, "{'validator': {'name': 'maxWordsSize','value': '50'}}");
		}
	};

	/**
	 * Text labels for statuses; nothing in this class maps them to the WorkflowConstants codes.
	 */
	public static String STATUS_DRAFT = "draft";
	public static String STATUS_PENDING = "pending";
	public static String STATUS_PENDING_APPROVED = "pending-approval";
	public static String STATUS_APPROVED = "approved";
	public static String STATUS_DEAL = "deal";
	public static String STATUS_EXPIRED = "expired";

	/**
	 * Workflow codes in the order approved, draft, pending, expired. With the standard codes 0, 2,
	 * 1 and 3 this is not numeric order, so any loop over the array sees them in this listed
	 * order.
	 */
	public static int[] status = new int[] { WorkflowConstants.STATUS_APPROVED, WorkflowConstants.STATUS_DRAFT,
			WorkflowConstants.STATUS_PENDING, WorkflowConstants.STATUS_EXPIRED };
}
