// Applies window.__MelteNiaLocale: page language and direction, and the translations of data-i18n texts.
(function () {
  var locale = window.__MelteNiaLocale || { language: 'fa' };
  var translations = locale.translations || {};
  function apply() {
    document.documentElement.lang = locale.language;
    document.documentElement.dir = locale.language === 'fa' ? 'rtl' : 'ltr';
    Array.prototype.forEach.call(document.querySelectorAll('[data-i18n]'), function (el) {
      var text = translations[el.getAttribute('data-i18n')];
      if (text) el.textContent = text;
    });
  }
  // The page font (Estedad) is given as a URL: the app's font file or a data URL.
  if (window.__MelteNiaFontUrl && window.FontFace) {
    new FontFace('MelteNia', 'url(' + window.__MelteNiaFontUrl + ')').load()
      .then(function (face) { document.fonts.add(face); }, function () {});
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', apply); else apply();
})();
