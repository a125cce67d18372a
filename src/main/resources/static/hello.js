console.log("hello from the example");
