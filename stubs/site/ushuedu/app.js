window.inandroidapp = { version: "1.1.3-2", __init__: function (config) { document.getElementById("version").textContent = config; } };
