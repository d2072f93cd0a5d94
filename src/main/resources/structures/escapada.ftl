<#-- Plantilla de la estructura "Escapada" -->
<div class="escapada">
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
		<h3>${Servicio1Nombre.getData()}</h3>
		<p>${Servicio1Proveedor.getData()} <a href="${Servicio1ProveedorWeb.getData()}">${Servicio1ProveedorWeb.getData()}</a></p>
		<p>${Servicio1Direccion.getData()} ${Servicio1Cp.getData()} ${Servicio1Localidad.getData()} (${Servicio1Concejo.getData()})</p>
		<p>${Servicio1Telefono.getData()} ${Servicio1Email.getData()} ${Servicio1Precio.getData()}</p>
	</div>
	<#list [Servicio2Nombre, Servicio3Nombre, Servicio4Nombre, Servicio5Nombre] as servicio>
		<#if servicio.getData()?has_content>
			<p class="servicio">${servicio.getData()}</p>
		</#if>
	</#list>
	<p>${InformacionServicios.getData()}</p>
	<p>${InformacionObservaciones.getData()}</p>
	<#if InformacionUrl.getData()?has_content>
		<a href="${InformacionUrl.getData()}">${InformacionUrl.getData()}</a>
	</#if>
	<p class="politica">${Politica.getData()}</p>
</div>
