// Guideline pages: the section list's buttons in the page language (fa, tr or en).
(function () {
  var labels = {
    fa: ['بخش‌ها', 'بستن ستون بخش‌ها'],
    tr: ['Bölümler', 'Bölümler panelini kapat'],
    en: ['Sections', 'Close section panel']
  };
  var language = (window.__MelteNiaLocale || {}).language;
  var pair = labels[language] || labels.fa;
  document.addEventListener('DOMContentLoaded', function () {
    var toggle = document.getElementById('files-toggle');
    if (toggle) toggle.textContent = pair[0];
    var close = document.getElementById('files-close');
    if (close) close.setAttribute('aria-label', pair[1]);
  });
})();
