/* Injected as one line into every finished page (BrowserClient): line breaks are dropped, so
   every statement ends with a semicolon, and the text holds no percent sign or line comment. */
(function () {
  try {
    kohlrabi.fetchHtml(document.documentElement.outerHTML, location.href);
  } catch (e) {}

  /* Embedded YouTube players, as a comma-separated list of their frame addresses. */
  try {
    var frames = document.getElementsByTagName('iframe');
    var srcs = [];
    for (var i = 0; i < frames.length; i++) {
      var src = frames[i].src;
      if (src && src.indexOf('youtube') !== -1 && src.indexOf('embed/') !== -1) {
        srcs.push(src);
      }
    }
    if (srcs.length > 0) {
      kohlrabi.fetchYouTube(srcs.join(','), location.href);
    }
  } catch (e) {}

  /* Drop-down lists open the app's own choice dialog: fetchSelect gets
     [selectedIndex, label0, value0, label1, value1, ...] and the app answers with
     kohlrabi.selectOption(index). */
  if (window.__kohlrabiSelect) {
    return;
  }
  window.__kohlrabiSelect = true;
  var current = null;
  var selectOption = function (index) {
    if (current === null) {
      return;
    }
    current.selectedIndex = index;
    var ev = document.createEvent('HTMLEvents');
    ev.initEvent('change', true, false);
    current.dispatchEvent(ev);
    current = null;
  };
  try {
    kohlrabi.selectOption = selectOption;
  } catch (e) {}
  document.addEventListener('mousedown', function (e) {
    var t = e.target;
    while (t && t.tagName !== 'SELECT') {
      t = t.parentElement;
    }
    if (!t || t.disabled || t.multiple) {
      return;
    }
    e.preventDefault();
    current = t;
    var data = [t.selectedIndex];
    for (var i = 0; i < t.options.length; i++) {
      data.push(t.options[i].text);
      data.push(t.options[i].value);
    }
    kohlrabi.fetchSelect(JSON.stringify(data));
  }, true);
})();
