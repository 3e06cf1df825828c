window.inandroidapp = { version: "1.1.3-1" };
