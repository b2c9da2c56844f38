// MRAID for the ad's WebView: window.mraid and window.abm. Calls reach AbmHtmlBridge as navigations to
// mraid://command?params and abm://command?params, one at a time; native code sends the next one through
// mraid._nativeCallComplete(), makes MRAID ready with mraid._setReady(viewable) and reports mraid._setViewable.
(function () {
  if (window.mraid) return;
  var state = 'loading', viewable = false, listeners = {}, queue = [], sending = false;
  var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
  var resizeProperties = {}, orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};

  function next() {
    sending = queue.length > 0;
    if (sending) window.location.href = queue.shift();
  }
  function send(scheme, command, params) {
    var url = scheme + '://' + command, sep = '?';
    for (var k in params) {
      if (params[k] === undefined || params[k] === null) continue;
      url += sep + k + '=' + encodeURIComponent(params[k]);
      sep = '&';
    }
    queue.push(url);
    if (!sending) next();
  }
  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1), list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try { list[i].apply(null, args); } catch (e) { console.log('mraid listener error: ' + e); }
    }
  }
  function unsupported(action) {
    return function () { fire('error', action + ' is not supported', action); };
  }

  window.mraid = {
    getVersion: function () { return '2.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return 'interstitial'; },
    isViewable: function () { return viewable; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event] || [];
      for (var i = list.length - 1; i >= 0; i--) {
        if (!listener || list[i] === listener) list.splice(i, 1);
      }
    },
    open: function (url) { send('mraid', 'open', {url: url}); },
    close: function () { send('mraid', 'close', {}); },
    useCustomClose: function (use) {
      expandProperties.useCustomClose = !!use;
      send('mraid', 'useCustomClose', {useCustomClose: !!use});
    },
    expand: unsupported('expand'),
    resize: unsupported('resize'),
    playVideo: unsupported('playVideo'),
    storePicture: unsupported('storePicture'),
    createCalendarEvent: unsupported('createCalendarEvent'),
    supports: function (feature) { return false; },
    getExpandProperties: function () { return expandProperties; },
    setExpandProperties: function (p) { for (var k in p) expandProperties[k] = p[k]; },
    getResizeProperties: function () { return resizeProperties; },
    setResizeProperties: function (p) { resizeProperties = p; },
    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (p) { for (var k in p) orientationProperties[k] = p[k]; },

    _nativeCallComplete: next,
    _setReady: function (isViewable) {
      if (state !== 'loading') return;
      state = 'default';
      viewable = !!isViewable;
      fire('ready');
      fire('stateChange', state);
      if (viewable) fire('viewableChange', true);
    },
    _setViewable: function (isViewable) {
      if (viewable === !!isViewable) return;
      viewable = !!isViewable;
      fire('viewableChange', viewable);
    }
  };

  window.abm = {
    onCtaClick: function (url) { send('abm', 'ctaClick', {url: url}); },
    onReward: function () { send('abm', 'reward', {}); },
    onEngagement: function (type) { send('abm', 'engagement', {type: type}); }
  };
})();
