// Fits the board view to the phone's screen: refits on rotation and when the page is shown again.
(function () {
  function refit() { if (window.MelteNiaView) window.MelteNiaView.resize(); }
  window.addEventListener('orientationchange', refit);
  document.addEventListener('visibilitychange', function () { if (!document.hidden) refit(); });
})();
