// Plain stand-in for the IAB Open Measurement service script (the OM SDK is an ad-measurement service not
// served here). window.omidBridge is the page's session event hub: the native session (stubs/sdk OmSdk)
// publishes sessionStart, impression and sessionFinish into it, and verification scripts listen to it.
(function () {
  if (window.omidBridge) return;
  var listeners = [], events = [];
  window.omidBridge = {
    addEventListener: function (listener) {
      listeners.push(listener);
      for (var i = 0; i < events.length; i++) listener(events[i]);
    },
    publish: function (type, data) {
      var event = {type: type, data: data || {}, timestamp: Date.now()};
      events.push(event);
      console.log('[OMID] ' + type);
      for (var i = 0; i < listeners.length; i++) {
        try { listeners[i](event); } catch (e) { console.log('[OMID] listener error: ' + e); }
      }
    }
  };
})();
