// Stand-in for the maps JavaScript API (google.maps), served by BackendStub at /maps/api/js: the
// few classes the app's map pages use. Markers are pins placed by a flat projection around the
// map's centre; a pin's click opens its info window below the map.
(function() {
	function LatLng(lat, lng) { this._lat = Number(lat); this._lng = Number(lng); }
	LatLng.prototype.lat = function() { return this._lat; };
	LatLng.prototype.lng = function() { return this._lng; };
	function toLatLng(p) { return p instanceof LatLng ? p : new LatLng(p.lat, p.lng); }

	function LatLngBounds() { this.points = []; }
	LatLngBounds.prototype.extend = function(p) { this.points.push(toLatLng(p)); return this; };
	LatLngBounds.prototype.getCenter = function() {
		var lat = 0, lng = 0, n = this.points.length || 1;
		this.points.forEach(function(p) { lat += p.lat(); lng += p.lng(); });
		return new LatLng(lat / n, lng / n);
	};

	function Map(element, options) {
		this.element = element;
		this.element.style.position = "relative";
		this.element.style.overflow = "hidden";
		this.element.style.background = "#E8EEE4";
		this.center = toLatLng(options.center);
		this.span = 0.02;
		this.markers = [];
	}
	Map.prototype.setCenter = function(p) { this.center = toLatLng(p); this.draw(); };
	Map.prototype.fitBounds = function(bounds) {
		var center = bounds.getCenter(), span = 0.002;
		bounds.points.forEach(function(p) {
			span = Math.max(span, 2.4 * Math.abs(p.lat() - center.lat()), 2.4 * Math.abs(p.lng() - center.lng()));
		});
		this.center = center;
		this.span = span;
		this.draw();
	};
	Map.prototype.draw = function() {
		var map = this;
		this.markers.forEach(function(marker) {
			var x = 50 + 100 * (marker.position.lng() - map.center.lng()) / map.span;
			var y = 50 - 100 * (marker.position.lat() - map.center.lat()) / map.span;
			marker.pin.style.left = x + "%";
			marker.pin.style.top = y + "%";
		});
	};

	function Marker(options) {
		this.position = toLatLng(options.position);
		this.pin = document.createElement("div");
		this.pin.title = options.title || "";
		this.pin.style.cssText = "position:absolute;width:16px;height:16px;margin:-16px 0 0 -8px;border-radius:8px;background:#D44638;";
		options.map.element.appendChild(this.pin);
		options.map.markers.push(this);
		options.map.draw();
	}
	Marker.prototype.addListener = function(event, handler) { this.pin.addEventListener(event, handler); };

	function InfoWindow() { this.box = document.createElement("div"); }
	InfoWindow.prototype.setContent = function(content) {
		this.box.innerHTML = "";
		if (typeof content === "string") { this.box.textContent = content; } else { this.box.appendChild(content); }
	};
	InfoWindow.prototype.open = function(map, marker) {
		this.box.style.cssText = "position:absolute;background:#FFF;padding:6px;left:" + marker.pin.style.left + ";top:" + marker.pin.style.top + ";";
		map.element.appendChild(this.box);
	};

	window.google = {maps: {LatLng: LatLng, LatLngBounds: LatLngBounds, Map: Map, Marker: Marker, InfoWindow: InfoWindow}};
})();
