<#-- Plantilla de la estructura "Oferta" -->
<div class="oferta">
	<h2>${Nombre.getData()}</h2>
	<#if Slide1.getData()?has_content>
		<img alt="${SlideTitulo1.getData()}" src="${Slide1.getData()}" />
	</#if>
	<p>${InformacionDescripcion.getData()}</p>
	<p>${InformacionDescripcionDetalle.getData()}</p>
	<#if Importe.getData()?has_content>
		<p class="importe">${Importe.getData()} &euro; (${PrecioTipo.getData()})</p>
	</#if>
	<#if DescuentoActivo.getData() == "true">
		<p class="descuento">-${DescuentoImporte.getData()} &euro;</p>
	</#if>
	<p>${Duracion.getData()} ${Planificacion.getData()}</p>
	<div class="servicio">
		<h3>${Servicio.getData()}</h3>
		<p>${ServicioProveedor.getData()} <a href="${ServicioProveedorWeb.getData()}">${ServicioProveedorWeb.getData()}</a></p>
		<p>${ServicioDireccion.getData()} ${ServicioCp.getData()} ${ServicioLocalidad.getData()} (${ServicioConcejo.getData()})</p>
		<p>${ServicioTelefono.getData()} ${ServicioEmail.getData()} ${ServicioPrecio.getData()}</p>
	</div>
	<p>${InformacionServicios.getData()}</p>
	<p>${InformacionObservaciones.getData()}</p>
	<#if InformacionUrl.getData()?has_content>
		<a href="${InformacionUrl.getData()}">${InformacionUrl.getData()}</a>
	</#if>
	<p class="politica">${Politica.getData()}</p>
</div>
