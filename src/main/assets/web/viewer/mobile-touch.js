// One finger pans the view, two fingers pinch-zoom it (through window.MelteNiaView when the page has one).
(function () {
  var last = null, spread = 0;
  function distance(t) { return Math.hypot(t[0].clientX - t[1].clientX, t[0].clientY - t[1].clientY); }
  document.addEventListener('touchstart', function (e) {
    last = e.touches[0];
    spread = e.touches.length === 2 ? distance(e.touches) : 0;
  }, { passive: true });
  document.addEventListener('touchmove', function (e) {
    var view = window.MelteNiaView;
    if (!view) return;
    if (e.touches.length === 2 && spread) {
      var now = distance(e.touches);
      view.zoom(now / spread);
      spread = now;
    } else if (e.touches.length === 1 && last) {
      view.pan(e.touches[0].clientX - last.clientX, e.touches[0].clientY - last.clientY);
      last = e.touches[0];
    }
    e.preventDefault();
  }, { passive: false });
})();
