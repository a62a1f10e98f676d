// Keeps a guideline's legend table in view: fixed at the bottom of the screen, with room left for it.
document.addEventListener('DOMContentLoaded', function () {
  var legend = document.querySelector('table.legend');
  if (!legend) return;
  legend.style.position = 'fixed';
  legend.style.left = '0';
  legend.style.bottom = '0';
  document.body.style.paddingBottom = legend.offsetHeight + 'px';
});
