// Loads the board named by window.__MelteNiaBoardSource and draws its parts and nets on the canvas.
(function () {
  var canvas = document.getElementById('board');
  var status = document.getElementById('board-status');
  var view = { scale: 1, x: 0, y: 0 };
  var board = null;

  function say(key, fallback) {
    var t = (window.__MelteNiaLocale && window.__MelteNiaLocale.translations) || {};
    status.textContent = t[key] || fallback;
  }

  function draw() {
    if (!board) return;
    var ctx = canvas.getContext('2d');
    var fit = Math.min(canvas.width / board.width, canvas.height / board.height) * view.scale;
    ctx.setTransform(1, 0, 0, 1, 0, 0);
    ctx.fillStyle = '#0c1825';
    ctx.fillRect(0, 0, canvas.width, canvas.height);
    ctx.setTransform(fit, 0, 0, fit, view.x, view.y);
    ctx.lineWidth = 1 / fit;
    (board.nets || []).forEach(function (net) {
      ctx.strokeStyle = '#f5c542';
      ctx.beginPath();
      net.points.forEach(function (p, i) { i ? ctx.lineTo(p[0], p[1]) : ctx.moveTo(p[0], p[1]); });
      ctx.stroke();
    });
    ctx.font = '4px MelteNia, sans-serif';
    ctx.direction = 'ltr';
    ctx.textAlign = 'left';
    (board.parts || []).forEach(function (part) {
      ctx.fillStyle = '#1f6feb';
      ctx.fillRect(part.x, part.y, part.w, part.h);
      ctx.fillStyle = '#ffffff';
      ctx.fillText(part.ref, part.x + 1, part.y + 5);
    });
  }

  function resize() {
    canvas.width = window.innerWidth;
    canvas.height = window.innerHeight;
    draw();
  }

  // Touch and mouse code moves the view through this object.
  window.MelteNiaView = {
    pan: function (dx, dy) { view.x += dx; view.y += dy; draw(); },
    zoom: function (factor) { view.scale = Math.max(0.5, Math.min(8, view.scale * factor)); draw(); },
    resize: resize
  };

  if (document.fonts) document.fonts.addEventListener('loadingdone', draw);
  var source = window.__MelteNiaBoardSource;
  if (!source) { say('board.error', 'برد پیدا نشد.'); return; }
  fetch(source.url).then(function (r) {
    if (!r.ok) throw new Error(r.status);
    return r.json();
  }).then(function (data) {
    board = data;
    status.textContent = data.name || '';
    resize();
  }, function () { say('board.error', 'برد بارگذاری نشد.'); });
  window.addEventListener('resize', resize);
})();
