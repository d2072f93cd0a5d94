// Client helpers of the offer and getaway forms of Ofertas y escapadas
(function() {
	var OfertasYEscapadas = window.OfertasYEscapadas || {};

	// Counts the words separated by spaces, as the server's maxWordsSize check does
	OfertasYEscapadas.countWords = function(text) {
		return String(text || '').split(' ').filter(
			function(word) {
				return word.length > 0;
			}
		).length;
	};

	// The maxWordsSize validator: at most max words (no limit when max is 0 or less)
	OfertasYEscapadas.maxWordsSize = function(text, max) {
		return (max <= 0) || (OfertasYEscapadas.countWords(text) <= max);
	};

	window.OfertasYEscapadas = OfertasYEscapadas;
})();
