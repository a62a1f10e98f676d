// Desktop bootstrap: the board engine is the same script the mobile page loads.
(function () {
  var engine = document.createElement('script');
  engine.src = 'board-bootstrap-mobile.js';
  document.head.appendChild(engine);
})();
