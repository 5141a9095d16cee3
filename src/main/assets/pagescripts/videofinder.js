/* Injected as one line into every finished page (BrowserClient): line breaks are dropped, so
   every statement ends with a semicolon, and the text holds no percent sign or line comment.
   A long press on a video hands its address to the app (video.getVideo), which offers the
   link popup for it. */
(function () {
  if (window.__kohlrabiVideo) {
    return;
  }
  window.__kohlrabiVideo = true;
  document.addEventListener('contextmenu', function (e) {
    var t = e.target;
    while (t && t.tagName !== 'VIDEO') {
      t = t.parentElement;
    }
    if (!t) {
      return;
    }
    var src = t.currentSrc || t.src;
    if (!src) {
      var sources = t.getElementsByTagName('source');
      if (sources.length > 0) {
        src = sources[0].src;
      }
    }
    if (src && src.indexOf('blob:') !== 0) {
      e.preventDefault();
      video.getVideo(src);
    }
  }, true);
})();
